/*
 * Binds a whole driver position response onto a DriverPosition with Gson in parseCollection, after
 * logging the raw JSON; parseObject does nothing.
 */
package ru.rentenix.parser;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import ru.rentenix.model.DriverPosition;

public class DriverPositionParser extends Parser {

    @Override
    protected void parseCollection(JSONObject data) {

        Log.i("Driver position ----------", data.toString());

        Gson parser = new Gson();
        try {
            // On a JsonSyntaxException only the trace is printed, so ok and result keep their
            // previous values.
            DriverPosition driverPosition = parser.fromJson(data.toString(), DriverPosition.class);
            setOk(true);
            result = driverPosition;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {

    }
}
