// Stands in for the app's backend server: the endpoints of api/passenger/2.3.0/ and api/geo/2.0.0/.
package ru.rentenix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.rentenix.standin.Backend.Call;
import ru.rentenix.standin.Backend.Fail;
import ru.rentenix.standin.Backend.Reply;

/**
 * Every answer is computed from the request and the held state. Successful answers are 200 with a
 * JSON object; lists come in the paged envelope; failures are 4xx with a message.
 */
final class Service {

    private Service() {
    }

    static final int HISTORY_PAGE = 10;

    static Reply passengerApi(Store s, Call c, String sub) {
        String[] parts = sub.split("/");
        String head = parts.length == 0 ? "" : parts[0];
        String id = parts.length > 1 ? parts[1] : "";
        if (head.isEmpty()) {
            if (c.is("GET")) return passengerInfo(s, c);
            if (c.is("PUT")) return editPassenger(s, c);
        } else if (head.equals("create") && c.is("POST")) {
            return create(s, c);
        } else if (head.equals("token") && c.is("POST")) {
            return token(s, c);
        } else if (head.equals("devicetoken") && c.is("POST")) {
            return deviceToken(s, c);
        } else if (head.equals("push") && c.is("GET")) {
            return push(s, c);
        } else if (head.equals("favoriteaddress")) {
            return favourites(s, c, id);
        } else if (head.equals("order")) {
            if (parts.length > 2) throw new Fail(404, "Not found: order/" + id + "/" + parts[2]);
            return orders(s, c, id);
        } else if (head.equals("review")) {
            return review(s, c);
        } else if (head.equals("feedback")) {
            return feedback(s, c);
        } else if (head.equals("promocode") && c.is("POST")) {
            return promocode(s, c);
        } else if (head.equals("bonusesrecord") && c.is("GET")) {
            return bonuses(s, c);
        } else if (head.equals("often-used-addresses") && c.is("GET")) {
            return recentAddresses(s, c);
        } else if (head.equals("address") && c.is("GET")) {
            return address(s, c, id.isEmpty() ? c.q("pk") : id);
        } else if (head.equals("taxistation") && c.is("GET")) {
            return taxistations(c);
        } else if (head.equals("creditcard")) {
            return cards(s, c);
        } else if (head.equals("rpc") && id.equals("config") && c.is("GET")) {
            return config(s, c);
        } else if (head.equals("rpc") && id.equals("order") && c.is("GET")) {
            return orderRpc(s, c);
        } else {
            throw new Fail(404, "Not found: " + sub);
        }
        throw new Fail(405, c.method + " is not allowed on " + sub);
    }

    static Reply geoApi(Store s, Call c, String sub) {
        if (!sub.equals("rpc/") && !sub.equals("rpc")) throw new Fail(404, "Not found: " + sub);
        if (c.is("GET")) {
            JsonObject payload = payload(c);
            String method = Json.str(payload, "method", "");
            JsonObject params = params(payload);
            long region = Json.lng(params, "region", 0);
            List<JsonElement> items = new ArrayList<JsonElement>();
            if (method.equals("suggest")) {
                for (Geo.Addr a : Geo.suggest(s, Json.str(params, "query", ""), region, 20)) {
                    items.add(a.record(c.lang, a.distanceFromCentre()));
                }
            } else if (method.equals("geocode")) {
                double lat = Json.dbl(params, "lat", 0);
                double lon = Json.dbl(params, "lon", 0);
                int n = (int) Math.max(1, Json.lng(params, "n", 1));
                for (Geo.Addr a : Geo.nearest(s, region, lat, lon, n)) items.add(a.record(c.lang, Geo.meters(lat, lon, a.lat, a.lon)));
            } else {
                throw new Fail(400, "Unknown method: " + method);
            }
            return Reply.json(Json.envelope(items));
        }
        if (c.is("POST")) {
            JsonObject body = body(c);
            if (!"search".equals(Json.str(body, "method", ""))) throw new Fail(400, "Unknown method");
            JsonObject params = params(body);
            JsonObject address = Json.has(params, "address") && params.get("address").isJsonObject()
                    ? params.getAsJsonObject("address") : new JsonObject();
            long region = Json.lng(params, "region", 0);
            Geo.Addr street = Geo.findStreet(region, Json.str(address, "street", ""));
            if (street == null) throw new Fail(404, "Street not found");
            String house = Json.str(address, "house_no", "");
            String korp = Json.str(address, "house_korp", "");
            String str = Json.str(address, "house_str", "");
            Geo.Addr found = house.trim().isEmpty() ? street : Geo.knownHouse(s, street, house, korp, str);
            if (found == null) found = Geo.placeHouse(s, street, house, korp, str);
            if (found == null) throw new Fail(404, "House not found");
            return Reply.json(found.record(c.lang, -1));
        }
        throw new Fail(405, c.method + " is not allowed on " + sub);
    }

    // ---- helpers ----

    /** The payload= JSON of a GET (form-decoded, read leniently). */
    static JsonObject payload(Call c) {
        JsonObject o = Json.parseObject(c.q("payload"));
        if (o == null) throw new Fail(400, "No payload");
        return o;
    }

    static JsonObject params(JsonObject o) {
        return Json.has(o, "params") && o.get("params").isJsonObject() ? o.getAsJsonObject("params") : new JsonObject();
    }

    static JsonObject body(Call c) {
        JsonObject o = Json.parseObject(c.body);
        if (o == null) throw new Fail(400, "The body is not a JSON object");
        return o;
    }

    /** The passenger the Authorization header (the raw api_token) names; 401 without one. */
    static Store.Passenger auth(Store s, Call c) {
        Store.Passenger p = s.byToken(c.auth);
        if (p == null) throw new Fail(401, "Unknown or missing api_token");
        p.lang = c.lang;
        return p;
    }

    static String fullName(Store.Passenger p) {
        return (p.firstName + " " + p.lastName).trim();
    }

    // ---- passenger ----

    static JsonObject passengerRecord(Store s, Store.Passenger p, String token) {
        int trips = 0, distance = 0, duration = 0, spent = 0, hold = 0;
        for (Order o : s.orders.values()) {
            if (!o.mobile.equals(p.mobile)) continue;
            if (o.completed()) {
                trips++;
                distance += (int) Math.round(o.routeKm());
                duration += Order.minutes(Geo.length(o.route));
                spent += o.price;
            } else if (o.active() && o.clearing) {
                hold += o.expectedPrice();
            }
        }
        Store.Card card = s.activeCard(p);
        int tz = Configs.REGIONS.get(0).tz;
        return Json.obj("pk", p.pk, "model", "main.passenger", "fields", Json.obj(
                "username", p.mobile,
                "mobile", p.mobile,
                "creditcard_id", card == null ? "" : String.valueOf(card.pk),
                "first_name", p.firstName,
                "last_name", p.lastName,
                "email", p.email,
                "is_superuser", false,
                "is_active", true,
                "is_staff", false,
                "is_blocked", false,
                "device_id", p.deviceId,
                "bonus_amount", p.balance,
                "bonus_hold", Math.min(hold, Math.max(0, p.balance)),
                "trips_amount", trips,
                "trips_distance", distance,
                "trips_duration", duration,
                "trips_price", spent,
                "date_joined", Texts.iso(p.joined, tz),
                "last_login", p.lastLogin == 0 ? "" : Texts.iso(p.lastLogin, tz),
                "api_token", token,
                "inviter", "",
                "unread", p.unread,
                "invite_url", "/mobile/invite.html?code=" + p.inviteCode));
    }

    /** create/: keeps the passenger's details and sends a new 4-digit code by SMS. */
    static Reply create(Store s, Call c) {
        JsonObject b = body(c);
        String mobile = Backend.digits(Json.str(b, "mobile", ""));
        if (mobile.length() != 11) throw new Fail(400, "The mobile must have 11 digits");
        Store.Passenger p = s.passenger(mobile, Backend.now());
        if (Json.has(b, "device_id")) p.deviceId = Json.str(b, "device_id", "");
        if (Json.has(b, "first_name")) p.firstName = Json.str(b, "first_name", "");
        if (Json.has(b, "last_name")) p.lastName = Json.str(b, "last_name", "");
        if (Json.has(b, "email")) p.email = Json.str(b, "email", "");
        p.lang = c.lang;
        p.smsCode = String.format("%04d", Store.RANDOM.nextInt(10000));
        p.smsText = Texts.pick(c.lang, "renteNix confirmation code: ", "Код подтверждения renteNix: ") + p.smsCode;
        System.out.println("SMS to " + mobile + ": code " + p.smsCode);
        return Reply.json(new JsonObject());
    }

    /** token/ (form mobile=&code=): the right code signs in and answers the passenger with a new api_token. */
    static Reply token(Store s, Call c) {
        Map<String, List<String>> form = Json.form(c.body);
        String mobile = Backend.digits(Json.first(form, "mobile"));
        String code = Json.first(form, "code");
        Store.Passenger p = s.passengers.get(mobile);
        if (p == null || p.smsCode == null || code == null || !p.smsCode.equals(code.trim())) {
            throw new Fail(403, "Wrong confirmation code");
        }
        p.smsCode = null;
        p.lastLogin = Backend.now();
        p.lang = c.lang;
        return Reply.json(passengerRecord(s, p, s.issueToken(p)));
    }

    static Reply passengerInfo(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        String mobile = c.q("mobile");
        if (mobile != null && !Backend.digits(mobile).equals(p.mobile)) throw new Fail(403, "Another passenger's mobile");
        return Reply.json(passengerRecord(s, p, c.auth.trim()));
    }

    static Reply editPassenger(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        JsonObject b = body(c);
        if (Json.has(b, "first_name")) p.firstName = Json.str(b, "first_name", "");
        if (Json.has(b, "last_name")) p.lastName = Json.str(b, "last_name", "");
        if (Json.has(b, "email")) {
            String email = Json.str(b, "email", "").trim();
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Bad e-mail");
            p.email = email;
        }
        return Reply.json(passengerRecord(s, p, c.auth.trim()));
    }

    /**
     * devicetoken/: the GCM id from the body, the device from the User-Agent
     * "renteNix/2.3(Android SDK 35; <android id>; ru; vendor samsung; model X[; built-in])".
     */
    static Reply deviceToken(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        JsonObject b = body(c);
        String ua = c.userAgent;
        Store.Device d = null;
        String deviceId = "", version = "", os = "", lang = "", vendor = "", model = "";
        boolean builtIn = false;
        int open = ua.indexOf('(');
        if (ua.startsWith("renteNix/") && open > 0 && ua.endsWith(")")) {
            version = ua.substring("renteNix/".length(), open);
            String[] items = ua.substring(open + 1, ua.length() - 1).split("; ");
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (i == 0) os = item;
                else if (i == 1) deviceId = item;
                else if (i == 2) lang = item;
                else if (item.startsWith("vendor ")) vendor = item.substring(7);
                else if (item.startsWith("model ")) model = item.substring(6);
                else if (item.equals("built-in")) builtIn = true;
            }
        }
        for (Store.Device known : s.devices.values()) {
            if (known.passenger.equals(p.mobile) && known.deviceId.equals(deviceId)) d = known;
        }
        if (d == null) {
            d = new Store.Device(s.nextId(), p.mobile);
            s.devices.put(d.pk, d);
        }
        d.token = Json.str(b, "device_token", "");
        d.deviceId = deviceId;
        d.version = version;
        d.os = os;
        d.lang = lang;
        d.vendor = vendor;
        d.model = model;
        d.builtIn = builtIn;
        d.lastUsage = Backend.now();
        if (!deviceId.isEmpty()) p.deviceId = deviceId;
        int tz = Configs.REGIONS.get(0).tz;
        return Reply.json(Json.obj("pk", d.pk, "model", "main.devicetoken", "fields", Json.obj(
                "built_in", d.builtIn,
                "device_id", d.deviceId,
                "device_name", (d.vendor + " " + d.model).trim(),
                "device_token", d.token,
                "lang", d.lang,
                "last_message", "",
                "last_usage", Texts.iso(d.lastUsage, tz),
                "model", d.model,
                "os", d.os,
                "passenger", p.mobile,
                "source", "android",
                "status", 10,
                "valid", !d.token.isEmpty(),
                "vendor", d.vendor,
                "version", d.version)));
    }

    /**
     * push/?lat=&lon=&status= answers the next in-app message for this passenger (or any device),
     * once, or {} when there is none; push/?id= answers that message again.
     */
    static Reply push(Store s, Call c) {
        Store.Passenger p = s.byToken(c.auth);
        String id = c.q("id");
        for (Store.Message m : s.messages) {
            boolean mine = m.mobile == null || (p != null && m.mobile.equals(p.mobile));
            if (!mine) continue;
            if (id != null ? String.valueOf(m.pk).equals(id.trim()) : !m.delivered) {
                m.delivered = true;
                return Reply.json(Json.obj("id", m.pk, "pk", m.pk, "important", m.important, "text", m.text,
                        "button_text", m.buttonText, "url", m.url));
            }
        }
        if (id != null) throw new Fail(404, "No message " + id);
        return Reply.json(new JsonObject());
    }

    // ---- favourites ----

    static JsonObject favouriteRecord(Store s, Store.Favourite f, String lang) {
        Geo.Addr a = Geo.find(s, f.address);
        return Json.obj("pk", f.pk, "model", "main.favoriteaddress", "fields", Json.obj(
                "title", f.title,
                "comment", f.comment,
                "entrance_no", f.entrance,
                "address", a == null ? new JsonObject() : a.record(lang, -1)));
    }

    static Reply favourites(Store s, Call c, String id) {
        Store.Passenger p = auth(s, c);
        if (id.isEmpty()) {
            if (c.is("GET")) {
                List<JsonElement> items = new ArrayList<JsonElement>();
                for (Store.Favourite f : p.favourites.values()) items.add(favouriteRecord(s, f, c.lang));
                return Reply.json(Json.envelope(items));
            }
            if (c.is("POST")) {
                Store.Favourite f = new Store.Favourite(s.nextId());
                fillFavourite(s, f, body(c), p);
                p.favourites.put(f.pk, f);
                return Reply.json(favouriteRecord(s, f, c.lang));
            }
            throw new Fail(405, c.method + " is not allowed on favoriteaddress/");
        }
        Store.Favourite f = p.favourites.get(parseId(id));
        if (f == null) throw new Fail(404, "No favourite " + id);
        if (c.is("GET")) return Reply.json(favouriteRecord(s, f, c.lang));
        if (c.is("PUT")) {
            fillFavourite(s, f, body(c), p);
            return Reply.json(favouriteRecord(s, f, c.lang));
        }
        if (c.is("DELETE")) {
            p.favourites.remove(f.pk);
            return Reply.json(new JsonObject());
        }
        throw new Fail(405, c.method + " is not allowed on favoriteaddress/" + id + "/");
    }

    private static void fillFavourite(Store s, Store.Favourite f, JsonObject b, Store.Passenger p) {
        if (Json.has(b, "address")) {
            Geo.Addr a = Geo.resolve(s, b.get("address"), Configs.REGIONS.get(0).id);
            if (a == null) throw new Fail(400, "Unknown address: " + b.get("address"));
            f.address = a.pk;
        } else if (f.address == 0) {
            throw new Fail(400, "A favourite needs an address");
        }
        if (Json.has(b, "title")) f.title = Json.str(b, "title", "");
        if (f.title.trim().isEmpty()) throw new Fail(400, "A favourite needs a title");
        if (Json.has(b, "comment")) f.comment = Json.str(b, "comment", "");
        if (Json.has(b, "entrance_no")) f.entrance = Json.str(b, "entrance_no", "");
    }

    static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            throw new Fail(404, "No such id: " + id);
        }
    }

    // ---- orders ----

    static Order ownOrder(Store s, Store.Passenger p, String id) {
        Order o = s.orders.get(parseId(id));
        if (o == null || !o.mobile.equals(p.mobile) || o.deleted) throw new Fail(404, "No order " + id);
        return o;
    }

    static Reply orders(Store s, Call c, String id) {
        Store.Passenger p = auth(s, c);
        long now = Backend.now();
        if (id.isEmpty()) {
            if (c.is("GET")) return orderList(s, c, p, now);
            if (c.is("POST")) {
                Order o = Order.read(s, body(c), p.mobile, s.nextId(), 2);
                if (o.clearing && p.balance < o.expectedPrice()) throw new Fail(409, "Not enough bonuses to pay for the trip");
                s.orders.put(o.pk, o);
                return Reply.json(o.record(s, c.lang, now));
            }
            if (c.is("PUT")) {
                Map<String, List<String>> form = Json.form(c.body);
                List<JsonElement> changed = new ArrayList<JsonElement>();
                List<String> ids = form.get("order");
                if (ids != null) {
                    for (String orderId : ids) {
                        Order o = ownOrder(s, p, orderId);
                        if (Json.first(form, "hidden") != null) o.hidden = "true".equalsIgnoreCase(Json.first(form, "hidden"));
                        changed.add(o.record(s, c.lang, now));
                    }
                }
                return Reply.json(Json.envelope(changed));
            }
            if (c.is("DELETE")) {
                for (Order o : s.orders.values()) if (o.mobile.equals(p.mobile) && o.finished()) o.deleted = true;
                return Reply.json(new JsonObject());
            }
            throw new Fail(405, c.method + " is not allowed on order/");
        }
        Order o = ownOrder(s, p, id);
        if (c.is("GET")) return Reply.json(o.record(s, c.lang, now));
        if (c.is("PUT")) {
            JsonObject b = Json.parseObject(c.body);
            if (b == null) {
                Map<String, List<String>> form = Json.form(c.body);
                if (Json.first(form, "hidden") == null) throw new Fail(400, "Nothing to change");
                o.hidden = "true".equalsIgnoreCase(Json.first(form, "hidden"));
                return Reply.json(o.record(s, c.lang, now));
            }
            if (Json.has(b, "hidden")) o.hidden = Json.bool(b, "hidden");
            if (Json.has(b, "current_status")) {
                String status = Json.str(b, "current_status", "");
                if (!"CanceledByUser".equals(status)) throw new Fail(400, "A passenger can only cancel an order");
                if (!Order.CANCELLABLE.contains(o.status)) throw new Fail(409, "The order can no longer be cancelled");
                o.cancelComment = Json.str(b, "comment", "");
                Order.setStatus(s, o, status, now);
            }
            return Reply.json(o.record(s, c.lang, now));
        }
        if (c.is("DELETE")) {
            if (!o.finished()) throw new Fail(409, "An active order cannot be deleted");
            o.deleted = true;
            return Reply.json(new JsonObject());
        }
        throw new Fail(405, c.method + " is not allowed on order/" + id + "/");
    }

    /**
     * execute=1: the active orders plus those the server finished within keepFinishedMillis (one
     * the passenger cancelled is gone at once); otherwise the
     * history, newest first, in pages of 10 with host-relative next/prev links.
     */
    static Reply orderList(Store s, Call c, Store.Passenger p, long now) {
        String hidden = c.q("hidden");
        boolean active = "1".equals(c.q("execute"));
        List<Order> list = new ArrayList<Order>();
        for (Order o : s.orders.values()) {
            if (!o.mobile.equals(p.mobile) || o.deleted) continue;
            if (hidden == null ? o.hidden : o.hidden != "true".equalsIgnoreCase(hidden)) continue;
            if (active && !(o.active() || (o.finished() && !"CanceledByUser".equals(o.status)
                    && now - o.statusSince < Backend.keepFinishedMillis))) continue;
            list.add(o);
        }
        List<JsonElement> items = new ArrayList<JsonElement>();
        if (active) {
            for (Order o : list) items.add(o.record(s, c.lang, now));
            return Reply.json(Json.envelope(items));
        }
        Collections.reverse(list);
        for (Order o : list) items.add(o.record(s, c.lang, now));
        int page = 1;
        try {
            if (c.q("page") != null) page = Math.max(1, Integer.parseInt(c.q("page")));
        } catch (NumberFormatException e) {
            throw new Fail(404, "No page " + c.q("page"));
        }
        StringBuilder link = new StringBuilder(Backend.PASSENGER_API).append("order/?");
        for (Map.Entry<String, List<String>> e : c.query.entrySet()) {
            if (!e.getKey().equals("page")) link.append(e.getKey()).append('=').append(e.getValue().get(0)).append('&');
        }
        link.append("page=");
        return Reply.json(Json.page(items, page, HISTORY_PAGE, link.toString()));
    }

    /** rpc/order: info (the car's position), preorder and payment_types. */
    static Reply orderRpc(Store s, Call c) {
        JsonObject payload = payload(c);
        String method = Json.str(payload, "method", "");
        JsonObject params = params(payload);
        long now = Backend.now();
        if (method.equals("info")) {
            Store.Passenger p = auth(s, c);
            Order o = ownOrder(s, p, Json.str(params, "order_id", ""));
            return Reply.json(o.position(now));
        }
        Store.Passenger p = s.byToken(c.auth);
        if (p != null) p.lang = c.lang;
        if (method.equals("preorder")) {
            Order o;
            try {
                o = Order.read(s, params, p == null ? "" : p.mobile, 0, 1);
            } catch (Fail f) {
                return Reply.json(Json.obj("error", f.getMessage(), "can_be_bonused", false, "time_to_taxi", 0,
                        "time_to_taxi_humanized", "", "minimal_order_time", 0, "expected_price", ""));
            }
            int price = o.expectedPrice();
            int minutes = Order.timeToTaxi(o);
            String expected = o.waypoints.size() < 2
                    ? Texts.pick(c.lang, "from ", "от ") + Texts.money(c.lang, price) : Texts.money(c.lang, price);
            return Reply.json(Json.obj("can_be_bonused", p != null && p.balance >= price,
                    "time_to_taxi", minutes,
                    "time_to_taxi_humanized", Texts.minutes(c.lang, minutes),
                    "minimal_order_time", minutes,
                    "expected_price", expected,
                    "price", price));
        }
        if (method.equals("payment_types")) {
            Order o = Order.read(s, params, p == null ? "" : p.mobile, 0, 1);
            int price = o.expectedPrice();
            JsonArray types = new JsonArray();
            types.add(Json.obj("name", "cash", "title", Texts.pick(c.lang, "Cash", "Наличные"), "subtitle", "",
                    "type", "cash"));
            if (p != null && p.balance >= price) {
                types.add(Json.obj("name", "bonuses", "title", Texts.pick(c.lang, "Bonuses", "Бонусы"),
                        "subtitle", Texts.pick(c.lang, "balance ", "на счёте ") + p.balance, "type", "bonuses"));
            }
            Store.Card card = p == null || !s.cardsEnabled ? null : s.activeCard(p);
            if (card != null) {
                types.add(Json.obj("name", "card", "title", Texts.pick(c.lang, "Card", "Карта"),
                        "subtitle", card.hiddenNumber(), "type", "card"));
            }
            return Reply.json(Json.obj("types", types, "default_type", "cash"));
        }
        throw new Fail(400, "Unknown method: " + method);
    }

    /** review/: POST {rating 0..1, content, order} for a completed order, kept on the order. */
    static Reply review(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        if (c.is("GET")) {
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (Order o : s.orders.values()) {
                if (o.mobile.equals(p.mobile) && o.review != null) items.add(o.reviewRecord(o.review));
            }
            return Reply.json(Json.envelope(items));
        }
        if (!c.is("POST")) throw new Fail(405, c.method + " is not allowed on review/");
        JsonObject b = body(c);
        Order o = ownOrder(s, p, Json.str(b, "order", ""));
        double rating = Json.dbl(b, "rating", -1);
        if (rating < 0 || rating > 1.0001) throw new Fail(400, "The rating must be between 0 and 1");
        if (!o.completed()) throw new Fail(409, "Only a completed trip can be reviewed");
        if (o.review != null) throw new Fail(409, "The trip has been reviewed already");
        o.review = new Order.Review(s.nextId(), Backend.now(), Math.min(1, Json.round(rating, 2)), Json.str(b, "content", ""));
        return Reply.json(o.reviewRecord(o.review));
    }

    // ---- addresses, stations, config ----

    /** often-used-addresses/: the addresses of the passenger's orders, most used (then latest) first. */
    static Reply recentAddresses(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        final Map<Long, int[]> uses = new LinkedHashMap<Long, int[]>();
        int n = 0;
        for (Order o : s.orders.values()) {
            if (!o.mobile.equals(p.mobile)) continue;
            for (Geo.Addr a : o.waypoints) {
                int[] u = uses.get(a.pk);
                if (u == null) {
                    u = new int[2];
                    uses.put(a.pk, u);
                }
                u[0]++;
                u[1] = ++n;
            }
        }
        List<Long> pks = new ArrayList<Long>(uses.keySet());
        Collections.sort(pks, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                int[] ua = uses.get(a), ub = uses.get(b);
                return ua[0] != ub[0] ? ub[0] - ua[0] : ub[1] - ua[1];
            }
        });
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (Long pk : pks.subList(0, Math.min(10, pks.size()))) items.add(Geo.find(s, pk).record(c.lang, -1));
        return Reply.json(Json.envelope(items));
    }

    static Reply address(Store s, Call c, String id) {
        Geo.Addr a = id == null ? null : Geo.find(s, parseId(id));
        if (a == null) throw new Fail(404, "No address " + id);
        List<JsonElement> items = new ArrayList<JsonElement>();
        items.add(a.record(c.lang, -1));
        return Reply.json(Json.envelope(items));
    }

    static Reply taxistations(Call c) {
        long region = 0;
        try {
            region = Long.parseLong(String.valueOf(c.q("region")).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "No region");
        }
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (Configs.Station st : Configs.stations(region)) items.add(Configs.stationRecord(st, c.lang));
        return Reply.json(Json.envelope(items));
    }

    static Reply config(Store s, Call c) {
        JsonObject payload = payload(c);
        String method = Json.str(payload, "method", "");
        if (method.equals("global_config")) return Reply.json(Configs.globalConfig(c.lang, Backend.now(), s.cardsEnabled));
        if (method.equals("region_config")) {
            long id = Json.lng(params(payload), "region", 0);
            Configs.Region r = Configs.region(id);
            if (r == null) return Reply.json(Json.obj("error", "Unknown region: " + id));
            return Reply.json(Configs.regionConfig(r, c.lang));
        }
        throw new Fail(400, "Unknown method: " + method);
    }

    // ---- bonuses, promo codes, feedback ----

    static Reply bonuses(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        int tz = Configs.REGIONS.get(0).tz;
        long now = Backend.now();
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (int i = p.ledger.size() - 1; i >= 0; i--) {
            Store.BonusRecord r = p.ledger.get(i);
            items.add(Json.obj("pk", r.pk, "model", "main.bonusesrecord", "fields", Json.obj(
                    "created_at", Texts.iso(r.created, tz),
                    "description", Texts.pick(c.lang, r.descriptionEn, r.descriptionRu),
                    "humanized_time", Texts.when(c.lang, r.created, now, tz),
                    "sign_value", (r.amount >= 0 ? "+" : "") + r.amount,
                    "order", Order.nullable(r.order))));
        }
        return Reply.json(Json.envelope(items));
    }

    /** promocode/ {code}: a known code credits its bonuses once per passenger; else 400, reused 409. */
    static Reply promocode(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        String code = Json.str(body(c), "code", "").trim().toUpperCase(Locale.ROOT);
        Integer bonuses = s.promoCodes.get(code);
        if (bonuses == null) throw new Fail(400, "Unknown promo code");
        if (p.usedPromoCodes.contains(code)) throw new Fail(409, "The promo code has been used already");
        p.usedPromoCodes.add(code);
        long now = Backend.now();
        s.credit(p, now, 0, bonuses, "Promo code " + code, "Промокод " + code);
        int index = new ArrayList<String>(s.promoCodes.keySet()).indexOf(code) + 1;
        return Reply.json(Json.obj("pk", s.nextId(), "model", "main.promocodeactivation", "fields", Json.obj(
                "promocode", Json.obj("pk", index, "fields", Json.obj("code", code, "bonuses_charge", bonuses)),
                "passenger", p.mobile,
                "bonus_amount", p.balance,
                "created_at", Texts.iso(now, Configs.REGIONS.get(0).tz))));
    }

    static JsonObject feedbackRecord(Store.Passenger p, Store.Feedback f, String lang, long now) {
        return Json.obj("pk", f.pk, "model", "main.feedback", "fields", Json.obj(
                "passenger", p.pk,
                "direction", f.direction,
                "author", f.direction == 1 ? (fullName(p).isEmpty() ? p.mobile : fullName(p))
                        : Texts.pick(lang, "Support", "Служба поддержки"),
                "content", f.content,
                "humanized_created_at", Texts.when(lang, f.created, now, Configs.REGIONS.get(0).tz),
                "created_at", f.created / 1000L));
    }

    /**
     * feedback/: GET the thread (newest first, ?reverse: oldest first; reading clears unread),
     * POST {content} stores the message and support acknowledges it, quoting it.
     */
    static Reply feedback(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        long now = Backend.now();
        if (c.is("GET")) {
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (Store.Feedback f : p.feedback) items.add(feedbackRecord(p, f, c.lang, now));
            if (!c.query.containsKey("reverse")) Collections.reverse(items);
            p.unread = 0;
            return Reply.json(Json.envelope(items));
        }
        if (!c.is("POST")) throw new Fail(405, c.method + " is not allowed on feedback/");
        String content = Json.str(body(c), "content", "").trim();
        if (content.isEmpty()) throw new Fail(400, "An empty message");
        Store.Feedback mine = new Store.Feedback(s.nextId(), now, 1, content);
        p.feedback.add(mine);
        String quote = content.length() > 100 ? content.substring(0, 100) + "…" : content;
        String answer = Texts.pick(p.lang,
                "Thank you! We have received your request No. " + mine.pk + ": \u00ab" + quote
                        + "\u00bb. Our support team will answer within a day.",
                "Спасибо! Мы получили ваше обращение № " + mine.pk + ": \u00ab" + quote
                        + "\u00bb. Служба поддержки ответит в течение суток.");
        p.feedback.add(new Store.Feedback(s.nextId(), now, 2, answer));
        p.unread++;
        s.push(p.mobile, "type", "Feedback", "unread", p.unread, "alert", answer);
        return Reply.json(feedbackRecord(p, mine, c.lang, now));
    }

    // ---- cards ----

    static JsonObject cardRecord(Store.Card card) {
        return Json.obj("pk", card.pk, "model", "main.creditcard", "fields", Json.obj(
                "created_at", card.created / 1000L,
                "hidden_number", card.hiddenNumber(),
                "name", card.brand,
                "holder", card.holder,
                "status", card.status));
    }

    /**
     * creditcard/: GET the bound cards; POST starts binding one (a pending card and the page to
     * bind it); PUT {"action":"block","card":id} blocks a card, PUT {"action":"pay","card":id,
     * "cvv":"123","amount":350[,"order":id]} is billing, which always declines.
     */
    static Reply cards(Store s, Call c) {
        Store.Passenger p = auth(s, c);
        if (c.is("GET")) {
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (Store.Card card : s.cards.values()) {
                if (card.passenger.equals(p.mobile) && card.status != Store.CARD_PENDING) items.add(cardRecord(card));
            }
            return Reply.json(Json.envelope(items));
        }
        if (c.is("POST")) {
            if (!s.cardsEnabled) throw new Fail(403, "Cards are switched off");
            StringBuilder secret = new StringBuilder();
            for (int i = 0; i < 12; i++) secret.append(Integer.toHexString(Store.RANDOM.nextInt(16)));
            Store.Card card = new Store.Card(s.nextId(), p.mobile, secret.toString(), Backend.now());
            s.cards.put(card.pk, card);
            String url = "https://" + c.host + "/mobile/card?card=" + card.pk + "&secret=" + card.secret;
            return Reply.json(Json.obj("redirect_url", url, "card", card.pk));
        }
        if (c.is("PUT")) {
            JsonObject b = body(c);
            Store.Card card = s.cards.get(Json.lng(b, "card", 0));
            if (card == null || !card.passenger.equals(p.mobile)) throw new Fail(404, "No card " + Json.str(b, "card", ""));
            String action = Json.str(b, "action", "");
            if (action.equals("block")) {
                if (card.status == Store.CARD_BLOCKED) throw new Fail(409, "The card is blocked already");
                card.status = Store.CARD_BLOCKED;
                return Reply.json(cardRecord(card));
            }
            if (action.equals("pay")) {
                if (card.status != Store.CARD_ACTIVE) throw new Fail(409, "The card is not active");
                if (!Json.str(b, "cvv", "").matches("\\d{3,4}")) throw new Fail(400, "Wrong CVV");
                if (Json.lng(b, "amount", 0) <= 0) throw new Fail(400, "Nothing to pay");
                throw new Fail(403, "Payment declined: card payments cannot be taken");
            }
            throw new Fail(400, "Unknown action: " + action);
        }
        throw new Fail(405, c.method + " is not allowed on creditcard/");
    }
}
