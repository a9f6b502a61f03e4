/*
 * Turns server JSON records whose model is "main.order" into Order objects, either one record at a
 * time or from a "resources" array. parseCollection seeds result with an empty list and passes
 * each element to parseObject in collection mode, which appends only orders that parsed fully. A
 * single-object call replaces result instead. parseObject reads the flat fields itself and then
 * hands the nested route, driver route, car, taxi station, waypoint, check, review and fare blocks
 * to helpers. Each helper catches its own errors, and waypoints and check lines are delegated to
 * fresh AddressParser and CheckParser instances.
 */
package ru.rentenix.parser;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.model.Address;
import ru.rentenix.model.Order;
import ru.rentenix.util.Pair;

/**
 * Reports its outcome through the inherited ok and result fields, so an instance reused for
 * several parses holds only the latest order, or the list built by the latest collection parse.
 */
public class OrderParser extends Parser {
    /**
     * Compared exactly with each record's "model" value, and a record of any other model is not
     * parsed.
     */
    public static final String MODEL = "main.order";

    public OrderParser() {
        super();
    }

    @Override
    public void parseObject(JSONObject o, boolean doAdd) {
        // The order is created up front, so it replaces result below even when the model does not
        // match or parsing throws. Callers must check isOk() before using it.
        Order order = new Order(true);
        // Reset first so that a null object, a wrong model or a thrown exception all leave ok
        // false. Only the last step of a full parse sets it true.
        setOk(false);
        if (o != null) {
            try {
                // When "model" is missing or is not MODEL, ok stays false.
                if (o.has("model")) {
                    if (o.optString("model").equals(MODEL)) {
                        order.setId(o.optLong("pk"));
                        // getJSONObject throws when "fields" is absent or is not an object, which
                        // ends in the catch with ok false.
                        JSONObject fields = o.getJSONObject("fields");
                        order.setDemo(fields.optBoolean("demo"));
                        // The NULL test maps an explicit JSON null to an empty string. The same
                        // pattern recurs for the other optional text fields below.
                        order.setEntrance(!JSONObject.NULL.equals(fields.opt("from_address_entrance_no")) ? fields.optString("from_address_entrance_no") : "");
                        order.setBonusCount(fields.optInt("passenger_bonus_amount"));
                        order.setExpected_price(!JSONObject.NULL.equals(fields.optString("")) ? fields.optInt("expected_price") : 0);
                        order.setClearing(fields.optBoolean("clearing"));
                        order.setChild_seat_type(fields.optInt("child_seat_type"));
                        order.setRegion(!JSONObject.NULL.equals(fields.optString("city")) ? fields.optLong("city") : 0L);
                        order.setFrom_comment(!JSONObject.NULL.equals(fields.opt("from_comment")) ? fields.optString("from_comment") : "");
                        order.setStatus_updated(!JSONObject.NULL.equals(fields.opt("updated")) ? fields.optLong("updated") : 0L);
                        order.setHumanizedUpdated(!JSONObject.NULL.equals(fields.opt("humanized_updated")) ? fields.optString("humanized_updated") : "");
                        // For example, a "when" of 90 is stored as 90000.
                        order.setWhen(!JSONObject.NULL.equals(fields.opt("when")) ? fields.optLong("when") * 1000L : 0L); //умножаем на 1000 так как время приходит в секундах
                        order.setHumanizedWhen(!JSONObject.NULL.equals(fields.opt("humanized_when")) ? fields.optString("humanized_when") : "");
                        order.setHumanizedWhenDistance(!JSONObject.NULL.equals(fields.opt("humanized_when_distance")) ? fields.optString("humanized_when_distance") : "");
                        order.setHumanizedExactTime(!JSONObject.NULL.equals(fields.opt("humanized_exact_time")) ? fields.optString("humanized_exact_time") : "");
                        order.setLongLength(fields.optBoolean("long_length"));
                        order.setMeetSignText(!JSONObject.NULL.equals(fields.opt("meet_sign_text")) ? fields.optString("meet_sign_text") : "");
                        ArrayList<Integer> carClasses = new ArrayList<>();
                        // Only one class is read into the list, and when car_class is absent or
                        // not numeric the list holds the default 10.
                        carClasses.add(fields.optInt("car_class", 10));
                        order.setCarClasses(carClasses);
                        order.setUrgent(fields.optBoolean("urgent"));
                        order.setChildSeat(fields.optBoolean("child_seat"));
                        order.setContact_phone(!JSONObject.NULL.equals(fields.opt("contact_phone")) ? fields.optString("contact_phone") : "");
                        order.setFlightNumber(!JSONObject.NULL.equals(fields.opt("flight_number")) ? fields.optString("flight_number") : "");
                        order.setMeetSign(fields.optBoolean("meet_sign"));
                        order.setConditioner(fields.optBoolean("conditioner"));
                        // valueOf throws on a missing or unknown status name. The catch then
                        // leaves ok false, but in single-object mode result still becomes this
                        // half-filled order.
                        order.setCurrent_status(Order.Status.valueOf(fields.optString("current_status")));

                        // A paid order is reported to the rest of the app as completed.
                        if (Order.Status.Paid == order.getCurrent_status()) {
                            order.setCurrent_status(Order.Status.Completed);
                        }

                        // A published order that is not yet in dispatch is shown as waiting for a
                        // car. A missing published_in_dispatch flag reads as false and takes the
                        // same branch.
                        if (Order.Status.Published == order.getCurrent_status()) {
                            boolean isPublished_in_dispatch = fields.optBoolean("published_in_dispatch");
                            if ( !isPublished_in_dispatch) {
                                order.setCurrent_status(Order.Status.WaitForCarAssigment);
                            }
                        }

                        order.setCurrentStatusDisplay(fields.optString("current_status_display"));
                        order.setNoSmoke(fields.optBoolean("no_smoke"));
                        order.setPrice(fields.optInt("price"));
                        order.setHidden(fields.optBoolean("hidden"));
                        order.setCanBeBonused(fields.optBoolean("can_be_bonused"));
                        order.setBonusesCharged(fields.optInt("bonuses_charged"));
                        order.setPassenger(!JSONObject.NULL.equals(fields.opt("passenger")) ? fields.optString("passenger") : "");
                        order.setCurrency(!JSONObject.NULL.equals(fields.opt("currency")) ? fields.optString("currency") : "");
                        // These duration and distance values are only fallbacks, because
                        // parseRoute below overwrites both whenever a route object is present.
                        order.setDuration(!JSONObject.NULL.equals(fields.opt("duration")) ? fields.optInt("duration") : 0);
                        order.setDistance(!JSONObject.NULL.equals(fields.opt("distance")) ? fields.optDouble("distance") : 0d);
                        order.setDeliveryTime(!JSONObject.NULL.equals(fields.opt("paid_waiting_time")) ? fields.optLong("paid_waiting_time") : 0);
                        // The helpers run after the flat fields, and parseRoute must follow the
                        // duration and distance lines for its values to win. A failure inside a
                        // helper leaves only that part unset and does not stop ok from becoming
                        // true.
                        parseRoute(fields, order);
                        parseDriverRoute(fields, order);
                        parseAuto(fields, order);
                        parseTaxistation(fields, order);
                        parseWaypoints(fields, order);
                        parseCheck(fields, order);
                        parseReview(fields, order);
                        parseHumanizedFare(fields, order);

                        setOk(true);
                    }
                }
            } catch (Exception ex) {
                // Reached for a missing "fields" object, an unknown status or any other exception
                // thrown by the flat-field reads.
                ex.printStackTrace();
                setOk(false);
            }
        }

        // In collection mode a fully parsed order is appended to the list that parseCollection
        // created. Otherwise it replaces result.
        if (doAdd) {
            // In collection mode a failed order is dropped. The list check also skips the append
            // when result was not set up as a list by parseCollection.
            if (isOk() && result != null && result instanceof List) {
                List<Order> orders = (List<Order>) result;
                orders.add(order);
            }
        } else {
            result = order;
        }
    }

    /**
     * Needs an array of at least two entries, which become the first and second parts of the pair.
     * A shorter array throws inside the try, so the order gets no fare.
     */
    private void parseHumanizedFare(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("humanized_fare") && fields.get("humanized_fare") instanceof JSONArray) {
                    JSONArray fareArray = fields.getJSONArray("humanized_fare");
                    Pair<String, String> humanizedFare = new Pair<>(fareArray.getString(0), fareArray.getString(1));
                    order.setHumanizedFare(humanizedFare);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A single CheckParser is reused for every entry, and entries it rejects are skipped. An
     * exception mid-loop, such as a non-object element, skips setCheckList, so the order gets no
     * check list at all.
     */
    private void parseCheck(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("check") && fields.get("check") instanceof JSONArray) {
                    JSONArray checkArray = fields.getJSONArray("check");
                    List<Pair<String, Integer>> checks = new ArrayList<>();
                    Parser parser = new CheckParser();
                    for (int j = 0; j < checkArray.length(); j++) {
                        JSONObject checkObj = checkArray.getJSONObject(j);
                        parser.parse(checkObj, false);
                        if (parser.isOk()) {
                            checks.add((Pair<String, Integer>) parser.getResult());
                        }
                    }
                    order.setCheckList(checks);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * result becomes a new empty list before anything is read. The setOk(true) after the loop
     * overrides the per-item flags, so an empty array or one where every order failed still gives
     * ok true. A missing "resources" key leaves ok as it was, and a non-array value ends with ok
     * false.
     */
    @Override
    public void parseCollection(JSONObject o) {
        result = new ArrayList<Order>();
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

    /**
     * The body is reached through route, then fields, then body. A missing level yields null and
     * throws, which the catch absorbs. Duration and distance are set before the geometry is read,
     * so they stay even if a point fails. The point list is stored only after every [latitude,
     * longitude] pair has been read.
     */
    protected void parseRoute(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("route") && fields.get("route") instanceof JSONObject) {
                    JSONObject route = fields.optJSONObject("route")
                            .optJSONObject("fields")
                            .optJSONObject("body");
                    order.setDuration(route.optInt("duration"));
                    order.setDistance(route.optDouble("distance"));
                    JSONArray geometry = route.optJSONArray("geometry");
                    if (geometry.length() > 0) {
                        List<LatLng> body = new ArrayList<>();
                        for (int i = 0; i < geometry.length(); i++) {
                            JSONArray coords = (JSONArray) geometry.get(i);
                            LatLng coord = new LatLng(coords.getDouble(0), coords.getDouble(1));
                            body.add(coord);
                        }
                        order.setBody(body);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike parseRoute, driver_route is read directly, without the fields and body wrappers.
     * optInt truncates the distance, so 2.7 becomes 2. The geometry is type-checked first, so a
     * missing array leaves only the driver route unset.
     */
    protected void parseDriverRoute(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("driver_route") && fields.get("driver_route") instanceof JSONObject) {
                    JSONObject route = fields.optJSONObject("driver_route");
                    order.setDriverDuration(route.optInt("duration"));
                    order.setDriverDistance(route.optInt("distance"));

                    if (route.has("geometry") && route.get("geometry") instanceof JSONArray) {
                        JSONArray geometry = route.optJSONArray("geometry");
                        if (geometry.length() > 0) {
                            List<LatLng> driverRoute = new ArrayList<>(geometry.length());
                            for (int i = 0; i < geometry.length(); i++) {
                                JSONArray coords = (JSONArray) geometry.get(i);
                                LatLng coord = new LatLng(coords.getDouble(0), coords.getDouble(1));
                                driverRoute.add(coord);
                            }
                            order.setDriverRoute(driverRoute);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the driver route from a JSON literal built into the code rather than from the
     * response, using the same steps as parseDriverRoute. Here optInt turns the distance 1.1 into
     * 1 and the duration 3.0 into 3.
     */
    protected void parseFixedDriverRoute(Order order) {
        try {
            String driverR = "{\"distance\":1.1,\"duration\":3.0,\"geometry\":[[\"55.75086\",\"37.57976\"],[\"55.75051\",\"37.57972\"],[\"55.75041\",\"37.57955\"],[\"55.7503\",\"37.57855\"],[\"55.75008\",\"37.57719\"],[\"55.74991\",\"37.57613\"],[\"55.75009\",\"37.57585\"],[\"55.75056\",\"37.57568\"],[\"55.75124\",\"37.57561\"],[\"55.75211\",\"37.57514\"],[\"55.75248\",\"37.57531\"],[\"55.75253\",\"37.57616\"],[\"55.75253\",\"37.57691\"],[\"55.75253\",\"37.57773\"],[\"55.75252\",\"37.57891\"],[\"55.75252\",\"37.57959\"],[\"55.75252\",\"37.58046\"],[\"55.75253\",\"37.58243\"],[\"55.75253\",\"37.58283\"],[\"55.75253\",\"37.58453\"],[\"55.75162\",\"37.58476\"]]}";
            JSONObject route = new JSONObject(driverR);
            order.setDriverDuration(route.optInt("duration"));
            order.setDriverDistance(route.optInt("distance"));

            JSONArray geometry = route.optJSONArray("geometry");
            if (geometry.length() > 0) {
                List<LatLng> driverRoute = new ArrayList<>();
                for (int i = 0; i < geometry.length(); i++) {
                    JSONArray coords = (JSONArray) geometry.get(i);
                    LatLng coord = new LatLng(coords.getDouble(0), coords.getDouble(1));
                    driverRoute.add(coord);
                }
                order.setDriverRoute(driverRoute);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the car block from auto, then fields. A missing fields object yields null and throws
     * at the first read, so no car data is set.
     */
    protected void parseAuto(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("auto") && fields.get("auto") instanceof JSONObject) {
                    JSONObject auto = fields.getJSONObject("auto")
                            .optJSONObject("fields");
                    // An empty or absent color falls back to "1", which gives 1 - 16777216 =
                    // -16777215, that is 0xFF000001.
                    String stringColor = auto.optString("color", "1");
                    if(stringColor == null || stringColor.length() == 0) {
                        stringColor = "1";
                    }
                    // RGB hex string to an opaque ARGB color
                    order.setColor(Integer.parseInt(stringColor, 16) - 16777216);
                    order.setRegistration_number(!JSONObject.NULL.equals(auto.opt("registration_number")) ? auto.optString("registration_number") : "");
                    order.setDriver_name(!JSONObject.NULL.equals(auto.opt("driver_name")) ? auto.optString("driver_name") : "");
                    order.setDriver_mobile(!JSONObject.NULL.equals(auto.opt("driver_mobile")) ? auto.optString("driver_mobile") : "");
                    order.setHumanizedMobile(!JSONObject.NULL.equals(auto.opt("driver_mobile_humanized")) ? auto.optString("driver_mobile_humanized") : "");
                    order.setDriverLicense(!JSONObject.NULL.equals(auto.opt("license_number")) ? auto.optString("license_number") : "");
                    order.setBrand(!JSONObject.NULL.equals(auto.opt("brand")) ? auto.optString("brand") : "");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The rating is parsed from text, so "4.5" becomes 4.5f and a JSON null becomes 0.0.
     * Non-numeric text throws after the review text has already been set, so the text is kept and
     * the rating is not.
     */
    protected void parseReview(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("review") && fields.get("review") instanceof JSONObject) {
                    JSONObject review = fields.getJSONObject("review")
                            .optJSONObject("fields");
                    order.setReviewText(!JSONObject.NULL.equals(review.opt("content")) ? review.optString("content") : "");
                    order.setTaxiRating(Float.parseFloat(!JSONObject.NULL.equals(review.opt("rating")) ? review.optString("rating") : "0.0"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the station title is taken. A missing inner fields object makes getJSONObject throw,
     * and no title is set.
     */
    protected void parseTaxistation(JSONObject fields, Order order) {
        try {
            if (fields != null && order != null) {
                if (fields.has("taxistation") && fields.get("taxistation") instanceof JSONObject) {
                    order.setTaxistationTitle(fields.getJSONObject("taxistation").getJSONObject("fields").optString("title"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A single AddressParser is reused for every waypoint, and addresses it rejects are skipped.
     * An exception mid-loop skips setWaypoint_addresses, so the order gets no list.
     */
    protected void parseWaypoints(JSONObject fields, Order order) {
        try {
            if (fields != null || order != null) {
                if (fields.has("waypoint_addresses") && fields.get("waypoint_addresses") instanceof JSONArray) {
                    JSONArray waypoints = fields.getJSONArray("waypoint_addresses");
                    List<Address> addresses = new ArrayList<>();
                    Parser parser = new AddressParser();
                    for (int j = 0; j < waypoints.length(); j++) {
                        JSONObject addressObj = waypoints.getJSONObject(j);
                        parser.parse(addressObj, false);
                        if (parser.isOk()) {
                            addresses.add((Address)parser.getResult());
                        }
                    }
                    order.setWaypoint_addresses(addresses);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
