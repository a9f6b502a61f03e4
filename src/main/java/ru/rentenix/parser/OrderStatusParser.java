/*
 * Converts records whose model is "main.orderstatus" into OrderStatus objects, either singly or
 * from a "resources" array. parseCollection starts result as an empty list and feeds each element
 * to parseObject in collection mode, which appends the object it built. Outside collection mode
 * parseObject stores that object as result.
 */
package ru.rentenix.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.OrderStatus;

public class OrderStatusParser extends Parser {
    public static final String MODEL = "main.orderstatus";
    public OrderStatusParser() {
        super();
    }

    @Override
    protected void parseCollection(JSONObject o) {
        // The setOk(true) after the loop overrides the per-item flags, and a missing "resources"
        // key leaves ok as it was.
        result = new ArrayList<OrderStatus>();
        if (o != null) {
            if (o.has("resources")) {
                try {
                    JSONArray resources = o.getJSONArray("resources");
                    if (resources != null && resources.length() > 0) {
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject resource = resources.getJSONObject(i);
                            parseObject(resource, true);
                        }
                    }
                    setOk(true);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    setOk(false);
                }
            }
        }
    }

    @Override
    protected void parseObject(JSONObject o, boolean doAdd) {
        OrderStatus orderStatus = new OrderStatus();
        try {
            if (o != null) {
                if (o.has("model")) {
                    if (o.optString("model").equals(MODEL)) {
                        orderStatus.setId(o.optLong("pk"));
                        JSONObject fields = o.getJSONObject("fields");
                        orderStatus.setComment(fields.optString("comment"));
                        orderStatus.setCreatedAt(fields.optString("created_at"));
                        orderStatus.setOrderId(fields.optLong("order"));
                        orderStatus.setType(fields.optString("type"));
                    }
                }
            }
            // ok becomes true whenever nothing throws, including for a null object or another
            // model. In those cases an OrderStatus holding only default values is still stored or
            // appended. Only a missing "fields" object throws here.
            setOk(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            setOk(false);
        }
        // Unlike OrderParser, items are appended even after a failed parse.
        if (doAdd) {
            if (result != null && result instanceof List) {
                List<OrderStatus> orderStatuses = (List<OrderStatus>)result;
                orderStatuses.add(orderStatus);
            }
        } else {
            result = orderStatus;
        }
    }
}
