/*
 * Reads a title/value pair from one object into a Pair, stored as the result or appended to a list
 * already in result; parseCollection does nothing.
 */
package ru.rentenix.parser;

import java.util.List;

import org.json.JSONObject;

import ru.rentenix.util.Pair;

public class CheckParser extends Parser {

    @Override
    protected void parseCollection(JSONObject object) {

    }

    @Override
    protected void parseObject(JSONObject object, boolean addToCollection) {
        String title = "";
        // Defaults hold when a key is absent: title "" and value -1. A value that is present but
        // not numeric reads as 0 through optInt.
        Integer value = -1;
        try {

            if (object.has("title")) {
                title = object.optString("title");
            }


            if (object.has("value")) {
                value = object.optInt("value");
            }


            setOk(true);

        } catch (Exception e) {
            e.printStackTrace();
            setOk(false);
        }
        if (addToCollection) {
            if (result != null && result instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Pair> checks = (List<Pair>) result;
                checks.add(new Pair(title, value));
            }
        } else {
            setResult(new Pair<String, Integer>(title, value));
        }
    }

}
