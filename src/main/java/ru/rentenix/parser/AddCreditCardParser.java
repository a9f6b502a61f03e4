/*
 * Maps one response object onto an AddCreditCard with Gson in parseObject; parseCollection does
 * nothing.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import ru.rentenix.model.AddCreditCard;

public class AddCreditCardParser extends Parser {

    @Override
    protected void parseCollection(JSONObject data) {

    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {
        Gson parser = new Gson();
        try {
            // The JSONObject is turned back into text so Gson can bind it by field name. On a
            // JsonSyntaxException or NullPointerException the trace is printed and neither ok nor
            // result is set.
            AddCreditCard addCreditCard = parser.fromJson(data.toString(), AddCreditCard.class);
            setOk(true);
            setResult(addCreditCard);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

}
