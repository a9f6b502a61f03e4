/*
 * Turns a resources list of main.review records into Review objects. parseCollection puts an empty
 * list in result and feeds each element to parseObject with addToCollection true, which appends to
 * that list; called alone with false, parseObject makes the single Review the result instead.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.Review;

/**
 * Parse json object to {@link Review} object. Json document must have the following structure.
 *
 * <pre>
 * <code>
 * {
 *   resources: [
 *     {
 *       "pk": int,
 *       "model": "main.review",
 *       "fields": {
 *         "comment": "string",
 *         "rating": float,
 *         "passenger": int,
 *         "created_at": int,
 *         "taxistation": int,
 *         "content": "string",
 *         "status": int,
 *         "taxi_response": "string",
 *         "order": int
 *       }
 *     }
 *   ]
 * }
 * </code>
 * </pre>
 *
 */
public class ReviewParser extends Parser {
	public static final String MODEL = "main.review";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseCollection(JSONObject object) {
		result = new ArrayList<Review>();
		// Without a resources key the result stays an empty list and setOk is never called.
		if (object != null && object.has("resources")) {
			try {
				JSONArray resources = object.getJSONArray("resources");
				if (resources != null && resources.length() > 0) {
					for (int i = 0; i < resources.length(); i++) {
						JSONObject resource = resources.getJSONObject(i);
						parseObject(resource, true);
					}
				}
				// Runs after every element's own setOk call, so a failing element's setOk(false)
				// is overwritten by true.
				setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
				setOk(false);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseObject(JSONObject object, boolean addToCollection) {
		Review review = new Review();
		try {
			// A record whose model is missing or not main.review is still built and appended,
			// holding only Review's default values.
			if (object != null && object.has("model") && object.optString("model").equals(MODEL)) {
				review.setId(object.optLong("pk"));
				JSONObject fields = object.getJSONObject("fields");
				review.setComment(fields.optString("comment"));
				review.setRating((float) fields.optDouble("rating"));
				review.setPassenger(fields.optLong("passenger"));
				review.setCreatedAt(fields.optLong("created_at"));
				review.setTaxistationId(fields.optLong("taxistation"));
				review.setContent(fields.optString("content"));
				review.setStatus(fields.optInt("status"));
				review.setTaxiResponse(fields.optString("taxi_response"));
				review.setOrderId(fields.optLong("order"));
			}
			setOk(true);
		} catch (Exception e) {
			e.printStackTrace();
			setOk(false);
		}

		// Reached even after an exception, so a record with no fields object is still appended
		// with just its pk set.
		if (addToCollection) {
			if (result != null && result instanceof List<?>) {
				List<Review> reviews = (List<Review>) result;
				reviews.add(review);
			}
		} else {
			result = review;
		}
	}

}
