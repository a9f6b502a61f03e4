/*
 * Maps the whole response object onto PaymentMethodsResponse with Gson in one step, ignoring
 * doAdd.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import ru.rentenix.model.PaymentMethodsResponse;

public class PaymentMethodParser extends Parser {
    @Override
    protected void parseCollection(JSONObject o) {

    }

    @Override
    protected void parseObject(JSONObject o, boolean doAdd) {
        Gson parser = new Gson();
        try {
            // A null object throws at toString and is caught. After either caught failure, ok and
            // result keep their earlier values.
            PaymentMethodsResponse resp = parser.fromJson(o.toString(), PaymentMethodsResponse.class);
            setOk(true);
            setResult(resp);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }
}
