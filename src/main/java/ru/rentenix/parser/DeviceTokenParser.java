/*
 * Maps one {pk, fields:{...}} record onto a DeviceToken and stores it as the result, or appends it
 * to a list already in result; parseCollection does nothing. The token is stored even after a
 * failure or when fields is absent, and only the ok flag tells these cases apart.
 */
package ru.rentenix.parser;

import java.util.List;

import org.json.JSONObject;

import ru.rentenix.model.DeviceToken;

public class DeviceTokenParser extends Parser {
    @Override
    protected void parseCollection(JSONObject data) {

    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {
        DeviceToken deviceToken = new DeviceToken();
        try {
            if (data.has("pk")) {
                deviceToken.setId(data.optLong("pk"));
            }
            if (data.has("fields")) {
                // getJSONObject throws if fields is not an object. The catch then sets ok false,
                // and the token keeps only what was set before.
                JSONObject fields = data.getJSONObject("fields");
                deviceToken.setBuiltIn(fields.optBoolean("built_in"));
                deviceToken.setDeviceId(fields.optString("device_id"));
                deviceToken.setDeviceName(fields.optString("device_name"));
                deviceToken.setDeviceToken(fields.optString("device_token"));
                deviceToken.setLanguage(fields.optString("lang"));
                deviceToken.setLastMessage(fields.optString("last_message"));
                deviceToken.setLastUsage(fields.optString("last_usage"));
                deviceToken.setModel(fields.optString("model"));
                deviceToken.setOs(fields.optString("os"));
                deviceToken.setPassenger(fields.optString("passenger"));
                deviceToken.setSource(fields.optString("source"));
                // status falls back to 10 when it is missing or not numeric. The strings fall back
                // to "" and the booleans to false.
                deviceToken.setStatus(fields.optInt("status", 10));
                deviceToken.setValid(fields.optBoolean("valid"));
                deviceToken.setVendor(fields.optString("vendor"));
                deviceToken.setVersion(fields.optString("version"));
                // ok becomes true only when a "fields" key was present; with just pk the token is
                // stored and ok is left unchanged.
                setOk(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            setOk(false);
        }

        if (addToCollection) {
            if (result != null && result instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<DeviceToken> deviceTokens = (List<DeviceToken>) result;
                deviceTokens.add(deviceToken);
            }
        } else {
            setResult(deviceToken);
        }
    }
}
