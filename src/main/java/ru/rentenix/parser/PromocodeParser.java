/*
 * Extracts the code and bonus charge from a fields, promocode, fields nesting into a
 * PromocodeResponse. parseCollection does nothing.
 */
package ru.rentenix.parser;

import org.json.JSONObject;

import ru.rentenix.model.PromocodeResponse;

public class PromocodeParser extends Parser {
    @Override
    protected void parseCollection(JSONObject o) {

    }

    @Override
    protected void parseObject(JSONObject o, boolean doAdd) {
        // ok is never set false here. When "fields", "promocode" or the inner "fields" key is
        // absent, the caller sees the previous ok and result.
        if (o != null) {
            if (o.has("fields")) {
                JSONObject fields = o.optJSONObject("fields");
                if (fields.has("promocode")) {
                    JSONObject promo = fields.optJSONObject("promocode");
                    if (promo.has("fields")) {
                        JSONObject promocodeFields = promo.optJSONObject("fields");
                        PromocodeResponse promocodeResponse = new PromocodeResponse();
                        promocodeResponse.setCode(promocodeFields.optString("code"));
                        // The charge is stored as text, and a missing or non-numeric
                        // bonuses_charge gives "0".
                        promocodeResponse.setBonusesCharge(String.valueOf(promocodeFields.optInt("bonuses_charge", 0)));
                        setResult(promocodeResponse);
                        setOk(true);
                    }
                }
            }
        }
    }
}
