/*
 * Builds Taxistation objects from a pk plus a fields object holding title, region,
 * humanized_number and number. parseCollection resets result to an empty list and passes each
 * resources element to parseObject with true, which appends; with false, parseObject stores the
 * single Taxistation as result.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.Taxistation;

/**
 * Taxistation parser. Parse json object to Taxistation java object
 * 
 * @see {@link Taxistation}
 */
public class TaxistationParser extends Parser {
	@Override
	protected void parseCollection(JSONObject object) {
		result = new ArrayList<Taxistation>();
		if (object != null && object.has("resources")) {
			try {
				JSONArray resources = object.getJSONArray("resources");
				if (resources != null && resources.length() > 0) {
					for (int i = 0; i < resources.length(); i++) {
						JSONObject resource = resources.getJSONObject(i);
						parseObject(resource, true);
					}
				}
				// Only a JSONException from reading resources itself sets ok to false; errors
				// inside an element are caught in parseObject.
				setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
				setOk(false);
			}
		}
	}

	@Override
	protected void parseObject(JSONObject object, boolean addToCollection) {
		try {
			Taxistation taxistation = new Taxistation();
			JSONObject fields = object.getJSONObject("fields");
			if (fields != null) {
				taxistation.setId(object.getLong("pk"));
				taxistation.setTitle(fields.getString("title"));
				taxistation.setRegionId(fields.getLong("region"));
				taxistation.setHumanizedNumber(fields.getString("humanized_number"));
				taxistation.setNumber(fields.getString("number"));
			}

			if (addToCollection) {
				List<Taxistation> records = (List<Taxistation>) result;
				if (records != null) {
					records.add(taxistation);
				}
			} else {
				result = taxistation;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
