/*
 * Maps the response onto PreorderResponse with Gson. The work happens only in parseCollection, so
 * callers must call parse with collection set true.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import ru.rentenix.model.PreorderResponse;

public class PreorderParser extends Parser {
    @Override
    protected void parseCollection(JSONObject o) {
        if (o != null) {
            Gson parser = new Gson();
            try {
                // After a syntax error ok and result keep their earlier values, and a null object
                // changes nothing.
                PreorderResponse preorderResponse = parser.fromJson(o.toString(), PreorderResponse.class);
                setOk(true);
                result = preorderResponse;
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void parseObject(JSONObject object, boolean doAdd) {

    }
}
