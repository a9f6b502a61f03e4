/*
 * Reads a response wrapped as ResponseFields<Address> with Gson and keeps only its fields object
 * as the result; parseCollection does nothing.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

import ru.rentenix.bean.base.ResponseFields;
import ru.rentenix.bean.server.main.Address;

public class GeocodeByAddressParser extends Parser {

    @Override
    protected void parseCollection(JSONObject data) {
    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {
        try {
            // The anonymous TypeToken subclass keeps the generic argument at runtime, which Gson
            // needs to build an Address for fields.
            Type type = new TypeToken<ResponseFields<Address>>() {
            }.getType();
            Gson parser = new Gson();
            ResponseFields<Address> response = parser.fromJson(data.toString(), type);
            // When fields is null, or when any exception occurs, ok and result stay as they were.
            if (response.getFields() != null) {
                setOk(true);
                setResult(response.getFields());
            }
        } catch (Exception e) {

        }
    }

}
