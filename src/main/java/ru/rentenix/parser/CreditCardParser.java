/*
 * Turns a response holding a "resources" array of {pk, fields} records into a list of CreditCard
 * objects. parseObject builds the whole list and replaces the result with it. addToCollection is
 * not read, and parseCollection does nothing.
 */
package ru.rentenix.parser;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.rentenix.model.CreditCard;

public class CreditCardParser extends Parser {
    @Override
    protected void parseCollection(JSONObject data) {

    }

    @Override
    protected void parseObject(JSONObject data, boolean addToCollection) {
        Gson parser = new Gson();
        List<CreditCard> creditCards = new ArrayList<CreditCard>();
        if (data.has("resources")) {
            JSONArray jsonArray = data.optJSONArray("resources");
            // Result and ok are set only when "resources" is an array; otherwise both keep their
            // earlier values. An empty array gives an empty list with ok true.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped. An entry lacking pk or fields
                    // is still added, but those setters are not called for it.
                    if (object != null) {
                        CreditCard creditCard = new CreditCard();
                        if (object.has("pk")) {
                            creditCard.setId(object.optInt("pk"));
                        }
                        if (object.has("fields")) {
                            JSONObject fields = object.optJSONObject("fields");
                            if (fields != null) {
                                creditCard.setCreatedTime(fields.optLong("created_at"));
                                // hidden_number is stored as the title and name as the value.
                                creditCard.setTitle(fields.optString("hidden_number"));
                                creditCard.setValue(fields.optString("name"));
                                creditCard.setStatus(fields.optInt("status"));
                            }
                        }
                        creditCards.add(creditCard);
                    }
                }
                setResult(creditCards);
                setOk(true);
            }
        }

    }
}
