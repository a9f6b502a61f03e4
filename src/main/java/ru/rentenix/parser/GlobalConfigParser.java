/*
 * Binds the whole response onto a GlobalConfig with Gson in parseCollection; parseObject does
 * nothing.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import ru.rentenix.model.GlobalConfig;

public class GlobalConfigParser extends Parser {

    @Override
    protected void parseCollection(JSONObject data) {

        Gson parser = new Gson();
        try {
            GlobalConfig globalConfig = parser.fromJson(data.toString(), GlobalConfig.class);

            // The config is accepted only when Gson produced an object and its error is null.
            // Otherwise, as on a JsonSyntaxException, ok and result keep their earlier values.
            if (globalConfig != null && globalConfig.getError() == null) {
                result = globalConfig;
                setOk(true);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {

    }
}
