// Stands in for the app's backend server: orders, their life (published, car found, on the way,
// waiting, in the cab, completed), drivers, routes, prices, bonuses and the pushes each change makes.
package ru.rentenix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.rentenix.standin.Backend.Fail;

/**
 * One order and the rules it lives by. Orders move on lazily: {@link #catchUp} runs before every
 * request and every test handle, so each status holds for {@link Backend#stepMillis}.
 */
final class Order {

    /** The statuses an order goes through by itself, in order. */
    static final List<String> CHAIN = Arrays.asList("Published", "WaitForCarAssigment", "CarOnTheWayToPassenger",
            "CabWaitingForPassenger", "PassengerInCab", "Completed");
    static final List<String> STATUSES = Arrays.asList("Preview", "Published", "WaitForCarAssigment",
            "CarOnTheWayToPassenger", "CabWaitingForPassenger", "PassengerInCab", "Completed", "Paid", "CanceledByUser",
            "CanceledByTaxistation", "Expired");
    static final List<String> CANCELLABLE = Arrays.asList("Preview", "Published", "WaitForCarAssigment",
            "CarOnTheWayToPassenger", "CabWaitingForPassenger");
    static final List<String> FINISHED = Arrays.asList("Completed", "Paid", "CanceledByUser", "CanceledByTaxistation",
            "Expired");

    /** Average city speed for durations, km/h. */
    static final double SPEED_KMH = 25;

    final long pk;
    final String mobile;
    final long region;
    final List<Geo.Addr> waypoints;
    int carClass = 10;
    List<Integer> carClasses = new ArrayList<Integer>();
    boolean clearing, urgent, childSeat, meetSign, conditioner, noSmoke, longLength, deviceSms;
    int childSeatType;
    String meetSignText = "", contactPhone = "", flightNumber = "", fromComment = "", entrance = "", cancelComment = "";
    long when, created;
    String status = "Published";
    long statusSince;
    boolean hidden, deleted;
    Configs.Driver driver;
    List<double[]> route, driverRoute;
    int price, bonusesCharged;
    Review review;

    static final class Review {
        final long pk, created;
        final double rating;
        final String content;

        Review(long pk, long created, double rating, String content) {
            this.pk = pk;
            this.created = created;
            this.rating = rating;
            this.content = content;
        }
    }

    Order(long pk, String mobile, long region, List<Geo.Addr> waypoints) {
        this.pk = pk;
        this.mobile = mobile;
        this.region = region;
        this.waypoints = waypoints;
        this.route = Geo.route(waypoints);
    }

    Configs.Region regionData() {
        return Configs.region(region);
    }

    boolean finished() {
        return FINISHED.contains(status);
    }

    /** Completed or Paid (which the app shows as Completed). */
    boolean completed() {
        return "Completed".equals(status) || "Paid".equals(status);
    }

    boolean active() {
        return !finished() && !"Preview".equals(status);
    }

    double routeKm() {
        return Geo.length(route) / 1000.0;
    }

    static int minutes(double meters) {
        return (int) Math.max(1, Math.round(meters / 1000.0 / SPEED_KMH * 60));
    }

    // ---- from the app's order JSON ----

    /**
     * Reads the order JSON the app sends (order/, preorder, payment_types). Waypoints that cannot
     * be placed make a 400 when required.
     */
    static Order read(Store s, JsonObject o, String mobile, long pk, int minWaypoints) {
        long region = Json.lng(o, "city", 0);
        if (Configs.region(region) == null) throw new Fail(400, "Unknown region (city): " + region);
        List<Geo.Addr> waypoints = new ArrayList<Geo.Addr>();
        JsonElement list = o.get("waypoint_addresses");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                Geo.Addr a = Geo.resolve(s, e, region);
                if (a == null) throw new Fail(400, "Unknown address: " + e);
                waypoints.add(a);
            }
        }
        if (waypoints.size() < minWaypoints) throw new Fail(400, "An order needs at least " + minWaypoints + " addresses");
        Order order = new Order(pk, mobile, region, waypoints);
        JsonElement classes = o.get("car_classes_ids");
        if (classes != null && classes.isJsonArray()) {
            for (JsonElement e : classes.getAsJsonArray()) {
                int id;
                try {
                    id = e.getAsInt();
                } catch (RuntimeException ex) {
                    throw new Fail(400, "Unknown car class: " + e);
                }
                if (!order.regionData().hasCarClass(id)) throw new Fail(400, "Unknown car class: " + id);
                order.carClasses.add(id);
            }
        }
        if (order.carClasses.isEmpty()) order.carClasses.add(order.regionData().carClasses[0]);
        order.carClass = order.carClasses.get(0);
        order.clearing = Json.bool(o, "clearing");
        order.urgent = Json.bool(o, "urgent") && order.regionData().hasUrgent;
        order.childSeat = Json.bool(o, "child_seat");
        order.childSeatType = (int) Json.lng(o, "child_seat_type", 0);
        // The type does not change the price, so only an order being placed must have it.
        if (pk != 0 && order.childSeat && (order.childSeatType < 1 || order.childSeatType > 3)) {
            throw new Fail(400, "A child seat needs its type (1..3)");
        }
        order.meetSign = Json.bool(o, "meet_sign");
        order.meetSignText = Json.str(o, "meet_sign_text", "");
        order.conditioner = Json.bool(o, "conditioner");
        order.noSmoke = Json.bool(o, "no_smoke");
        order.longLength = Json.bool(o, "long_length");
        order.deviceSms = Json.bool(o, "device_sms");
        order.contactPhone = Json.str(o, "contact_phone", "");
        order.flightNumber = Json.str(o, "flight_number", "");
        order.fromComment = Json.str(o, "from_comment", "");
        order.entrance = o.get("from_address_entrance_no") instanceof JsonNull ? null : Json.str(o, "from_address_entrance_no", "");
        long now = Backend.now();
        order.when = Json.has(o, "when") ? parseWhen(Json.str(o, "when", ""), order.regionData().tz) : now;
        order.created = now;
        order.statusSince = now;
        return order;
    }

    /** "when": ISO-8601 with offset, "yyyy-MM-dd HH:mm[:ss]" or "dd.MM.yyyy HH:mm" (region time), or epoch. */
    static long parseWhen(String text, int tz) {
        String t = text.trim();
        if (t.matches("\\d{9,11}")) return Long.parseLong(t) * 1000L;
        if (t.matches("\\d{12,14}")) return Long.parseLong(t);
        String[] withZone = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd HH:mm:ssZ"};
        for (String pattern : withZone) {
            Long ms = tryParse(pattern, t, 0, false);
            if (ms != null) return ms;
        }
        String[] local = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm:ss",
                "dd.MM.yyyy HH:mm"};
        for (String pattern : local) {
            Long ms = tryParse(pattern, t, tz, true);
            if (ms != null) return ms;
        }
        throw new Fail(400, "Cannot read the order time: " + text);
    }

    private static Long tryParse(String pattern, String text, int tz, boolean setZone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        if (setZone) f.setTimeZone(Texts.zone(tz));
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        java.util.Date d = f.parse(text, pos);
        return d != null && pos.getIndex() == text.length() ? Long.valueOf(d.getTime()) : null;
    }

    // ---- prices ----

    /** The check lines {title, value} of a fare over the given distance; their sum is the price. */
    static List<Object[]> fare(Order o, double km, String lang) {
        Configs.Region r = o.regionData();
        Configs.CarClass c = Configs.carClass(o.carClass);
        List<Object[]> lines = new ArrayList<Object[]>();
        lines.add(new Object[]{Texts.pick(lang, c.en + ": boarding", c.ru + ": посадка"), Configs.tariff(c.base, r)});
        double rounded = Math.round(km * 10) / 10.0;
        lines.add(new Object[]{Texts.pick(lang, "Trip, " + rounded + " km", "Поездка, " + rounded + " км"),
                (int) Math.round(km * Configs.tariff(c.perKm, r))});
        addExtra(lines, o.conditioner, "conditioner", r, lang);
        addExtra(lines, o.noSmoke, "smoke", r, lang);
        addExtra(lines, o.longLength, "long_length", r, lang);
        addExtra(lines, o.childSeat, "child_seat", r, lang);
        addExtra(lines, o.meetSign, "meet_sign", r, lang);
        return lines;
    }

    private static void addExtra(List<Object[]> lines, boolean on, String type, Configs.Region r, String lang) {
        Configs.Extra e = Configs.extra(type);
        if (on && e != null) lines.add(new Object[]{Texts.pick(lang, e.en, e.ru), Configs.tariff(e.price, r)});
    }

    static int sum(List<Object[]> lines) {
        int total = 0;
        for (Object[] l : lines) total += (Integer) l[1];
        return total;
    }

    int expectedPrice() {
        return sum(fare(this, routeKm(), "en"));
    }

    /** Minutes until the nearest car of the region could be at the pickup. */
    static int timeToTaxi(Order o) {
        double best = Double.MAX_VALUE;
        List<Configs.Driver> drivers = Configs.drivers(o.region);
        for (int i = 0; i < drivers.size(); i++) {
            double[] home = home(o.regionData(), i, drivers.size());
            best = Math.min(best, Geo.meters(home[0], home[1], o.waypoints.get(0).lat, o.waypoints.get(0).lon));
        }
        return minutes(best) + 2;
    }

    /** Where a region's i-th driver waits: on a 3 km ring round the centre. */
    static double[] home(Configs.Region r, int i, int n) {
        return offset(r.lat, r.lon, 3000, 360.0 * i / Math.max(1, n));
    }

    static double[] offset(double lat, double lon, double meters, double bearingDeg) {
        double d = meters / 6371000.0;
        double b = Math.toRadians(bearingDeg);
        double la = Math.toRadians(lat);
        double lat2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(b));
        double lon2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la),
                Math.cos(d) - Math.sin(la) * Math.sin(lat2));
        return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon2)};
    }

    // ---- life ----

    static void catchUp(Store s, long now) {
        long step = Backend.stepMillis;
        if (step <= 0) return;
        for (Order o : s.orders.values()) {
            while (CHAIN.contains(o.status) && !"Completed".equals(o.status) && now - o.statusSince >= step) {
                advance(s, o, o.statusSince + step);
            }
        }
    }

    static void advance(Store s, Order o, long at) {
        int i = CHAIN.indexOf(o.status);
        if (i < 0 || i + 1 >= CHAIN.size()) return;
        setStatus(s, o, CHAIN.get(i + 1), at);
    }

    /** Any status change: driver on the way, the price and bonuses at the end, and the push. */
    static void setStatus(Store s, Order o, String status, long at) {
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("No status " + status);
        if (status.equals(o.status)) return;
        o.status = status;
        o.statusSince = at;
        if (o.driver == null && CHAIN.indexOf(status) >= CHAIN.indexOf("CarOnTheWayToPassenger")) assignDriver(s, o);
        Store.Passenger p = s.passengers.get(o.mobile);
        String lang = p == null ? "en" : p.lang;
        boolean settle = o.completed() && o.price == 0;
        if (settle) o.price = o.expectedPrice();
        s.push(o.mobile, "type", "Order", "id", o.pk, "order_id", o.pk, "currentstatus", status,
                "alert", alert(o, lang, at), "sound", "default");
        if (settle) complete(s, o, p, at, lang);
    }

    /** The free driver of the region nearest to the pickup; the car starts 1.5-3 km away. */
    static void assignDriver(Store s, Order o) {
        List<Configs.Driver> drivers = Configs.drivers(o.region);
        Configs.Driver best = null;
        double bestDistance = Double.MAX_VALUE;
        Geo.Addr pickup = o.waypoints.get(0);
        for (int i = 0; i < drivers.size(); i++) {
            boolean busy = false;
            for (Order other : s.orders.values()) {
                if (other != o && other.driver == drivers.get(i) && other.active()) busy = true;
            }
            double[] home = home(o.regionData(), i, drivers.size());
            double d = Geo.meters(home[0], home[1], pickup.lat, pickup.lon) + (busy ? 1e9 : 0);
            if (d < bestDistance) {
                bestDistance = d;
                best = drivers.get(i);
            }
        }
        o.driver = best;
        double[] start = offset(pickup.lat, pickup.lon, 1500 + (o.pk * 577) % 1500, (o.pk * 47) % 360);
        o.driverRoute = Geo.line(start[0], start[1], pickup.lat, pickup.lon);
    }

    /** Settles the bonuses of a completed trip: paid with them, or the cashback credited. */
    private static void complete(Store s, Order o, Store.Passenger p, long at, String lang) {
        if (p == null) return;
        int change;
        if (o.clearing) {
            o.bonusesCharged = Math.min(p.balance, o.price);
            change = -o.bonusesCharged;
            s.credit(p, at, o.pk, change, "Payment for trip No. " + o.pk, "Оплата поездки № " + o.pk);
        } else {
            change = o.price * Configs.CASHBACK_PERCENT / 100;
            s.credit(p, at, o.pk, change, "Bonuses for trip No. " + o.pk, "Бонусы за поездку № " + o.pk);
        }
        s.push(o.mobile, "type", "Bonuses", "order_id", o.pk, "bonus_total", p.balance, "bonus_increase", change,
                "alert", change >= 0
                        ? Texts.pick(lang, "You got " + change + " bonuses for the trip. Balance: " + p.balance,
                                "Вам начислено " + change + " бонусов за поездку. Баланс: " + p.balance)
                        : Texts.pick(lang, (-change) + " bonuses paid for the trip. Balance: " + p.balance,
                                "За поездку списано " + (-change) + " бонусов. Баланс: " + p.balance));
    }

    static String alert(Order o, String lang, long now) {
        String car = o.driver == null ? "" : Texts.pick(lang, o.driver.colorEn, o.driver.colorRu) + " " + o.driver.brand
                + ", " + o.driver.plate;
        if ("WaitForCarAssigment".equals(o.status)) return Texts.pick(lang, "Looking for a car for you", "Ищем для вас машину");
        if ("CarOnTheWayToPassenger".equals(o.status)) {
            int min = minutes(Geo.length(o.driverRoute));
            return Texts.pick(lang, "A " + car + " is on the way, arriving in " + min + " min",
                    "К вам едет " + car + ", будет через " + min + " мин");
        }
        if ("CabWaitingForPassenger".equals(o.status)) return Texts.pick(lang, "The car is waiting for you: " + car,
                "Вас ожидает " + car);
        if ("PassengerInCab".equals(o.status)) return Texts.pick(lang, "Have a nice trip!", "Приятной поездки!");
        if (o.completed()) return Texts.pick(lang, "Trip completed. Fare: ", "Поездка завершена. Стоимость: ")
                + Texts.money(lang, o.price);
        return Texts.statusDisplay(lang, o.status);
    }

    /** How far (0..1) the current leg is done: the car to the pickup, or the trip. */
    double progress(long now) {
        long step = Backend.stepMillis;
        if (step <= 0) return 0;
        return Math.max(0, Math.min(1, (now - statusSince) / (double) step));
    }

    /** The car's position now, or null before a car is found. */
    double[] carPosition(long now) {
        if (driver == null) return null;
        if ("CarOnTheWayToPassenger".equals(status)) return Geo.along(driverRoute, progress(now));
        if ("PassengerInCab".equals(status)) return Geo.along(route, progress(now));
        if (completed()) return route.get(route.size() - 1);
        return driverRoute.get(driverRoute.size() - 1);
    }

    // ---- to JSON ----

    JsonObject record(Store s, String lang, long now) {
        Configs.Region r = regionData();
        Store.Passenger p = s.passengers.get(mobile);
        int balance = p == null ? 0 : p.balance;
        int expected = expectedPrice();
        JsonArray points = new JsonArray();
        for (Geo.Addr a : waypoints) points.add(a.record(lang, -1));
        double km = routeKm();
        JsonObject f = Json.obj(
                "demo", false,
                "current_status", status,
                "current_status_display", Texts.statusDisplay(lang, status),
                "published_in_dispatch", true,
                "updated", statusSince,
                "humanized_updated", Texts.when(lang, statusSince, now, r.tz),
                "when", when / 1000L,
                "humanized_when", Texts.when(lang, when, now, r.tz),
                "humanized_when_distance", Texts.distance(lang, when, now),
                "humanized_exact_time", Texts.exact(lang, finished() ? statusSince : when, r.tz),
                "created", created / 1000L,
                "passenger", mobile,
                "city", region,
                "car_class", carClass,
                "car_classes_ids", carClasses,
                "clearing", clearing,
                "urgent", urgent,
                "child_seat", childSeat,
                "child_seat_type", childSeatType,
                "meet_sign", meetSign,
                "meet_sign_text", meetSignText,
                "conditioner", conditioner,
                "no_smoke", noSmoke,
                "long_length", longLength,
                "device_sms", deviceSms,
                "contact_phone", contactPhone,
                "flight_number", flightNumber,
                "from_comment", fromComment,
                "from_address_entrance_no", entrance == null ? JsonNull.INSTANCE : entrance,
                "comment", cancelComment,
                "hidden", hidden,
                "can_be_bonused", balance >= expected,
                "expected_price", expected,
                "price", completed() ? price : 0,
                "bonuses_charged", bonusesCharged,
                "passenger_bonus_amount", balance,
                "currency", Texts.currency(lang),
                "duration", minutes(Geo.length(route)),
                "distance", Json.round(km, 1),
                "paid_waiting_time", 0,
                "waypoint_addresses", points,
                "route", Json.obj("fields", Json.obj("body", Json.obj(
                        "duration", minutes(Geo.length(route)),
                        "distance", Json.round(km, 1),
                        "geometry", Json.geometry(route)))),
                "humanized_fare", humanizedFare(lang, now, expected));
        if (driver != null) {
            Configs.Station station = Configs.station(driver.station);
            f.add("driver_route", Json.obj(
                    "duration", minutes(Geo.length(driverRoute)),
                    "distance", Json.round(Geo.length(driverRoute) / 1000.0, 1),
                    "geometry", Json.geometry(driverRoute)));
            f.add("auto", Json.obj("fields", Json.obj(
                    "color", driver.color,
                    "registration_number", driver.plate,
                    "driver_name", Texts.pick(lang, driver.en, driver.ru),
                    "driver_mobile", driver.mobile,
                    "driver_mobile_humanized", "+" + driver.mobile.charAt(0) + " (" + driver.mobile.substring(1, 4) + ") "
                            + driver.mobile.substring(4, 7) + "-" + driver.mobile.substring(7, 9) + "-"
                            + driver.mobile.substring(9),
                    "license_number", driver.license,
                    "brand", driver.brand)));
            f.add("taxistation", Json.obj("pk", station.id, "fields", Json.obj("title", Texts.pick(lang, station.en, station.ru))));
        }
        if (completed()) {
            JsonArray check = new JsonArray();
            for (Object[] line : fare(this, km, lang)) check.add(Json.obj("title", line[0], "value", line[1]));
            if (bonusesCharged > 0) {
                check.add(Json.obj("title", Texts.pick(lang, "Paid with bonuses", "Оплачено бонусами"), "value", bonusesCharged));
                check.add(Json.obj("title", Texts.pick(lang, "Paid in cash", "Оплачено наличными"), "value",
                        price - bonusesCharged));
            }
            f.add("check", check);
        }
        if (review != null) {
            f.add("review", reviewRecord(review));
        }
        return Json.obj("model", "main.order", "pk", pk, "fields", f);
    }

    private JsonArray humanizedFare(String lang, long now, int expected) {
        JsonArray a = new JsonArray();
        if ("PassengerInCab".equals(status)) {
            a.add(Texts.pick(lang, "Fare", "Стоимость"));
            a.add(Texts.money(lang, sum(fare(this, routeKm() * progress(now), lang))));
        } else if (completed()) {
            a.add(Texts.pick(lang, "Total", "Итого"));
            a.add(Texts.money(lang, price));
        } else {
            a.add(Texts.pick(lang, "Estimated fare", "Предварительно"));
            a.add(Texts.money(lang, expected));
        }
        return a;
    }

    JsonObject reviewRecord(Review v) {
        return Json.obj("model", "main.review", "pk", v.pk, "fields", Json.obj(
                "comment", "",
                "rating", v.rating,
                "passenger", mobile,
                "created_at", v.created / 1000L,
                "taxistation", driver == null ? 0 : driver.station,
                "content", v.content,
                "status", 10,
                "taxi_response", "",
                "order", pk));
    }

    /** The DRIVER answer (DriverPosition): the car's position now, or {} before a car is found. */
    JsonObject position(long now) {
        double[] at = carPosition(now);
        if (at == null) return new JsonObject();
        boolean inCab = "PassengerInCab".equals(status) || completed();
        List<double[]> leg = inCab ? route : driverRoute;
        double f = "CarOnTheWayToPassenger".equals(status) || "PassengerInCab".equals(status) ? progress(now) : 1;
        double[] from = Geo.along(leg, Math.max(0, f - 0.05));
        double[] to = Geo.along(leg, Math.min(1, f + 0.05));
        int left = 0;
        if ("CarOnTheWayToPassenger".equals(status)) {
            left = (int) Math.round(minutes(Geo.length(driverRoute)) * (1 - f));
        }
        return Json.obj("order_id", pk, "lat", Json.round(at[0], 6), "lon", Json.round(at[1], 6),
                "bearing", Math.round(Geo.bearing(from, to)), "timestamp", now / 1000L, "status", status,
                "time_to_passenger", left);
    }

    static JsonElement nullable(long id) {
        return id == 0 ? JsonNull.INSTANCE : Json.value(id);
    }
}
