/*
 * Builds FeedbackMessage objects from {pk, fields:{...}} records, either singly or from a
 * "resources" array. parseCollection starts a new list in result and runs parseObject on each
 * entry in collection mode. Each message is stored before ok is set true, so a record that throws
 * is neither stored nor counted.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.FeedbackMessage;

public class FeedbackParser extends Parser {

    @Override
    protected void parseCollection(JSONObject data) {

        // Null data or a missing "resources" key leaves this empty list and ok unchanged.
        result = new ArrayList<FeedbackMessage>();

        if (data != null) {
            if (data.has("resources")) {
                try {
                    JSONArray resources = data.getJSONArray("resources");
                    if (resources != null && resources.length() > 0) {
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject row = resources.getJSONObject(i);
                            parseObject(row, true);
                        }
                    }
                    // Setting ok true again here overrides any false left by a failed record. Only
                    // a JSONException reading the array or an entry ends with false.
                    setOk(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setOk(false);
                }
            }
        }

    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {
        FeedbackMessage feedbackMessage = new FeedbackMessage();

        try {
            // getLong and getJSONObject throw on a missing or mistyped pk or fields, which sets ok
            // false and skips storing. The opt getters turn other missing fields into 0 or "".
            feedbackMessage.setId(data.getLong("pk"));
            JSONObject fields = data.getJSONObject("fields");
            if (fields != null) {
                feedbackMessage.setPassenger(fields.optLong("passenger"));
                feedbackMessage.setDirection(fields.optInt("direction"));
                feedbackMessage.setAuthor(fields.optString("author"));
                feedbackMessage.setCreatedAt(fields.optLong("created_at"));
                feedbackMessage.setContent(fields.optString("content"));
                feedbackMessage.setHumanizedCreatedAt(fields.optString("humanized_created_at"));
            }

            if (addToCollection) {
                if (result != null && result instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<FeedbackMessage> feedbackMessages = (List<FeedbackMessage>) result;
                    feedbackMessages.add(feedbackMessage);
                }
            } else {
                setResult(feedbackMessage);
            }
            setOk(true);
        } catch (Exception e) {
            e.printStackTrace();
            setOk(false);
        }

    }
}
