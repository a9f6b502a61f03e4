/*
 * Builds BonusesRecord objects from {pk, fields:{...}} records, either one into result or each
 * entry of a "resources" array into a fresh list. parseCollection drives parseObject in collection
 * mode. parseObject catches its own errors, so a bad record is dropped while the loop goes on.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.BonusesRecord;

public class BonusesRecordParser extends Parser {

    @Override
    public void parseCollection(JSONObject data) {
        // The list is created before any check, so null data or a missing "resources" key leaves
        // an empty list and ok untouched.
        result = new ArrayList<BonusesRecord>();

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
                    // Set once the array is walked, even if records were dropped; a JSONException
                    // reading the array or an entry sets ok false and keeps the records already
                    // added.
                    setOk(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setOk(false);
                }
            }
        }
    }

    @Override
    public void parseObject(JSONObject data, boolean addToCollection) {
        try {
            BonusesRecord bonusesRecord = new BonusesRecord();
            // getLong, getJSONObject and getString throw on a missing or mistyped key, which ends
            // this record before it is stored.
            bonusesRecord.setId(data.getLong("pk"));

            JSONObject fields = data.getJSONObject("fields");
            if (fields != null) {
                bonusesRecord.setCreatedAt(fields.getString("created_at"));
                bonusesRecord.setDescription(fields.getString("description"));
                bonusesRecord.setHumanizedTime(fields.getString("humanized_time"));
                // A JSON null order becomes 0, "order": 42 gives 42, and a missing key also gives
                // 0 through optLong.
                bonusesRecord.setOrderId(!fields.optString("order").equals("null") ? fields.optLong("order") : 0);
                bonusesRecord.setSignValue(fields.getString("sign_value"));
            }

            if (addToCollection) {
                @SuppressWarnings("unchecked") List<BonusesRecord> collectionResult = (List<BonusesRecord>) result;
                if (collectionResult != null) {
                    collectionResult.add(bonusesRecord);
                }
            } else {
                result = bonusesRecord;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
