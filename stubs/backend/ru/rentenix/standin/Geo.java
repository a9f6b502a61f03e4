// Stands in for the app's backend server: its geo side (address list per region, suggest, geocode,
// search by address, routes and distances).
package ru.rentenix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small address list of its own per region: streets with numbered houses laid along a line,
 * plus airports, railway stations and a few other places. Every pk it answers with resolves later
 * through {@link #find}; addresses built from parts that are not in the list get a new pk kept in
 * the server state.
 */
final class Geo {

    private Geo() {
    }

    /** Address types the app knows (AddressType). */
    static final List<String> TYPES = java.util.Arrays.asList("address", "street", "city", "airport", "railway",
            "cafe", "cinema", "theatre", "shop", "poi");

    /** Beyond this distance from the region centre an address is out of the city. */
    static final double CITY_RADIUS_M = 20000;

    static final class Addr {
        final long pk, region;
        final String type;
        final String streetEn, streetRu, streetTypeEn, streetTypeRu;
        final String house, korp, str;
        final String titleEn, titleRu;
        final double lat, lon;

        Addr(long pk, long region, String type, String streetEn, String streetRu, String streetTypeEn,
                String streetTypeRu, String house, String korp, String str, String titleEn, String titleRu,
                double lat, double lon) {
            this.pk = pk;
            this.region = region;
            this.type = type;
            this.streetEn = nz(streetEn);
            this.streetRu = nz(streetRu);
            this.streetTypeEn = nz(streetTypeEn);
            this.streetTypeRu = nz(streetTypeRu);
            this.house = nz(house);
            this.korp = nz(korp);
            this.str = nz(str);
            this.titleEn = nz(titleEn);
            this.titleRu = nz(titleRu);
            this.lat = lat;
            this.lon = lon;
        }

        boolean isPoi() {
            return !"address".equals(type) && !"street".equals(type);
        }

        String city(String lang) {
            Configs.Region r = Configs.region(region);
            return r == null ? "" : r.title(lang);
        }

        String street(String lang) {
            return Texts.pick(lang, streetEn, streetRu);
        }

        String streetType(String lang) {
            return Texts.pick(lang, streetTypeEn, streetTypeRu);
        }

        /** "7", "7k2", "7 bld 3". */
        String houseTitle(String lang) {
            StringBuilder b = new StringBuilder(house);
            if (!korp.isEmpty()) b.append(Texts.pick(lang, "k", "к")).append(korp);
            if (!str.isEmpty()) b.append(Texts.pick(lang, " bld ", " с")).append(str);
            return b.toString();
        }

        /** "Tverskaya Street, 7" or the place's title. */
        String nice(String lang) {
            if (isPoi()) return Texts.pick(lang, titleEn, titleRu);
            String streetName = (street(lang) + " " + streetType(lang)).trim();
            return "street".equals(type) || house.isEmpty() ? streetName : streetName + ", " + houseTitle(lang);
        }

        String full(String lang) {
            return city(lang) + ", " + nice(lang);
        }

        double distanceFromCentre() {
            Configs.Region r = Configs.region(region);
            return r == null ? 0 : meters(lat, lon, r.lat, r.lon);
        }

        /** The lower-case text suggest searches in, both languages. */
        String searchText() {
            return (full("en") + " | " + full("ru") + " | " + streetEn + " | " + streetRu).toLowerCase(Locale.ROOT);
        }

        /** The address record {"pk","fields"} (AddressParser). distance in metres, or -1 for none. */
        JsonObject record(String lang, double distance) {
            return Json.obj("pk", pk, "model", "geo.address", "fields", Json.obj(
                    "title", nice(lang),
                    "region", region,
                    "house", houseTitle(lang),
                    "house_no", house,
                    "house_korp", korp,
                    "house_str", str,
                    "lat", Json.round(lat, 6),
                    "lon", Json.round(lon, 6),
                    "street", street(lang),
                    "street_type", streetType(lang),
                    "city", city(lang),
                    "city_type", Texts.pick(lang, "city", "город"),
                    "address_type", type,
                    "full_address", full(lang),
                    "nice_address", nice(lang),
                    "out_of_city", distanceFromCentre() > CITY_RADIUS_M,
                    "distance", distance < 0 ? 0 : Math.round(distance)));
        }

        /** A region-config POI: {id, pk, fields} with the app's Gson names for Address. */
        JsonObject poiRecord(String lang) {
            return Json.obj("id", pk, "pk", pk, "fields", Json.obj(
                    "full_address", full(lang),
                    "address_type", type,
                    "city", city(lang),
                    "city_type", Texts.pick(lang, "city", "город"),
                    "street", street(lang),
                    "street_type", streetType(lang),
                    "house_no", house,
                    "house_str", str,
                    "house_korp", korp,
                    "title", nice(lang),
                    "region", region,
                    "lon", Json.round(lon, 6),
                    "lat", Json.round(lat, 6),
                    "nice_address", nice(lang),
                    "niceAddress", nice(lang)));
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static final Map<Long, List<Addr>> CATALOGUE = new LinkedHashMap<Long, List<Addr>>();
    private static final Map<Long, Addr> BY_PK = new HashMap<Long, Addr>();

    /** pk = region * 1000000 + street * 1000 + house (house 0 = the street itself). */
    private static void street(long region, int index, String en, String ru, String typeEn, String typeRu,
            int houses, double lat1, double lon1, double lat2, double lon2) {
        long base = region * 1000000L + index * 1000L;
        add(new Addr(base, region, "street", en, ru, typeEn, typeRu, "", "", "", "", "",
                (lat1 + lat2) / 2, (lon1 + lon2) / 2));
        for (int h = 1; h <= houses; h++) {
            double f = houses == 1 ? 0.5 : (h - 1) / (double) (houses - 1);
            add(new Addr(base + h, region, "address", en, ru, typeEn, typeRu, String.valueOf(h), "", "", "", "",
                    lat1 + (lat2 - lat1) * f, lon1 + (lon2 - lon1) * f));
        }
    }

    /** pk = region * 1000000 + 900000 + index. */
    private static void place(long region, int index, String type, String en, String ru, double lat, double lon) {
        add(new Addr(region * 1000000L + 900000L + index, region, type, "", "", "", "", "", "", "", en, ru, lat, lon));
    }

    private static void add(Addr a) {
        List<Addr> list = CATALOGUE.get(a.region);
        if (list == null) {
            list = new ArrayList<Addr>();
            CATALOGUE.put(a.region, list);
        }
        list.add(a);
        BY_PK.put(a.pk, a);
    }

    static {
        street(1, 1, "Tverskaya", "Тверская", "Street", "улица", 30, 55.757000, 37.614500, 55.770400, 37.595800);
        street(1, 2, "Arbat", "Арбат", "Street", "улица", 40, 55.752000, 37.599000, 55.746600, 37.586200);
        street(1, 3, "Novy Arbat", "Новый Арбат", "Street", "улица", 30, 55.752800, 37.598500, 55.752100, 37.577000);
        street(1, 4, "Myasnitskaya", "Мясницкая", "Street", "улица", 40, 55.758700, 37.630000, 55.766400, 37.639000);
        street(1, 5, "Leninsky", "Ленинский", "Avenue", "проспект", 40, 55.727500, 37.608000, 55.680000, 37.553000);
        street(1, 6, "Kutuzovsky", "Кутузовский", "Avenue", "проспект", 40, 55.750000, 37.566000, 55.730000, 37.490000);
        street(1, 7, "Pyatnitskaya", "Пятницкая", "Street", "улица", 30, 55.746000, 37.629000, 55.731000, 37.628000);
        place(1, 1, "airport", "Sheremetyevo Airport", "Аэропорт Шереметьево", 55.972642, 37.414589);
        place(1, 2, "airport", "Domodedovo Airport", "Аэропорт Домодедово", 55.408786, 37.906314);
        place(1, 3, "airport", "Vnukovo Airport", "Аэропорт Внуково", 55.591531, 37.261486);
        place(1, 4, "railway", "Leningradsky railway station", "Ленинградский вокзал", 55.776400, 37.655100);
        place(1, 5, "railway", "Kazansky railway station", "Казанский вокзал", 55.773800, 37.657100);
        place(1, 6, "railway", "Kievsky railway station", "Киевский вокзал", 55.743100, 37.566100);
        place(1, 7, "theatre", "Bolshoi Theatre", "Большой театр", 55.760100, 37.618600);
        place(1, 8, "shop", "GUM department store", "ГУМ", 55.754700, 37.621500);
        street(2, 1, "Nevsky", "Невский", "Avenue", "проспект", 40, 59.936700, 30.313800, 59.924500, 30.384000);
        street(2, 2, "Liteyny", "Литейный", "Avenue", "проспект", 30, 59.951000, 30.349000, 59.932000, 30.347000);
        street(2, 3, "Sadovaya", "Садовая", "Street", "улица", 40, 59.940000, 30.337000, 59.919000, 30.292000);
        street(2, 4, "Gorokhovaya", "Гороховая", "Street", "улица", 30, 59.936000, 30.309000, 59.918000, 30.332000);
        street(2, 5, "Moskovsky", "Московский", "Avenue", "проспект", 40, 59.926000, 30.318000, 59.851000, 30.321000);
        place(2, 1, "airport", "Pulkovo Airport", "Аэропорт Пулково", 59.800292, 30.262503);
        place(2, 2, "railway", "Moskovsky railway station", "Московский вокзал", 59.929600, 30.362100);
        place(2, 3, "railway", "Finlyandsky railway station", "Финляндский вокзал", 59.955700, 30.356200);
        place(2, 4, "railway", "Vitebsky railway station", "Витебский вокзал", 59.919900, 30.328700);
        place(2, 5, "theatre", "Mariinsky Theatre", "Мариинский театр", 59.925700, 30.296000);
    }

    static List<Addr> catalogue(long region) {
        List<Addr> list = CATALOGUE.get(region);
        return list == null ? Collections.<Addr>emptyList() : list;
    }

    /** Every address the server knows for a region: its list plus the ones made from parts. */
    static List<Addr> known(Store s, long region) {
        List<Addr> result = new ArrayList<Addr>(catalogue(region));
        for (Addr a : s.createdAddresses.values()) if (a.region == region) result.add(a);
        return result;
    }

    static Addr find(Store s, long pk) {
        Addr a = BY_PK.get(pk);
        return a != null ? a : s.createdAddresses.get(pk);
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A straight line from a to b in pieces of about 200 m (at least 2 points). */
    static List<double[]> line(double lat1, double lon1, double lat2, double lon2) {
        int n = Math.max(1, (int) Math.ceil(meters(lat1, lon1, lat2, lon2) / 200));
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i <= n; i++) {
            double f = i / (double) n;
            points.add(new double[]{lat1 + (lat2 - lat1) * f, lon1 + (lon2 - lon1) * f});
        }
        return points;
    }

    /** A route through the addresses in order. */
    static List<double[]> route(List<Addr> stops) {
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i + 1 < stops.size(); i++) {
            List<double[]> leg = line(stops.get(i).lat, stops.get(i).lon, stops.get(i + 1).lat, stops.get(i + 1).lon);
            points.addAll(i == 0 ? leg : leg.subList(1, leg.size()));
        }
        if (points.isEmpty() && !stops.isEmpty()) points.add(new double[]{stops.get(0).lat, stops.get(0).lon});
        return points;
    }

    static double length(List<double[]> points) {
        double m = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            m += meters(points.get(i)[0], points.get(i)[1], points.get(i + 1)[0], points.get(i + 1)[1]);
        }
        return m;
    }

    /** The point at a fraction (0..1) of the way along a polyline. */
    static double[] along(List<double[]> points, double fraction) {
        if (points.isEmpty()) return new double[]{0, 0};
        double target = length(points) * Math.max(0, Math.min(1, fraction));
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i);
            double[] b = points.get(i + 1);
            double d = meters(a[0], a[1], b[0], b[1]);
            if (target <= d && d > 0) {
                double f = target / d;
                return new double[]{a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f};
            }
            target -= d;
        }
        return points.get(points.size() - 1);
    }

    /** Compass bearing in degrees from a to b. */
    static double bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
        double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0]))
                - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Suggest: every word of the query must occur in the address text (either language, case
     * ignored); a word of digits must begin the house number instead. Streets and places come
     * before houses.
     */
    static List<Addr> suggest(Store s, String query, long region, int limit) {
        List<Addr> result = new ArrayList<Addr>();
        if (query == null || query.trim().isEmpty()) return result;
        String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,.]+");
        for (Addr a : known(s, region)) {
            String text = a.searchText();
            boolean match = true;
            boolean anyText = false;
            for (String w : words) {
                if (w.isEmpty()) continue;
                if (Character.isDigit(w.charAt(0))) {
                    if (!a.house.toLowerCase(Locale.ROOT).startsWith(w)) match = false;
                } else {
                    anyText = true;
                    if (!text.contains(w)) match = false;
                }
            }
            if (match && anyText) result.add(a);
        }
        Collections.sort(result, new Comparator<Addr>() {
            @Override
            public int compare(Addr a, Addr b) {
                int ra = "street".equals(a.type) ? 0 : a.isPoi() ? 1 : 2;
                int rb = "street".equals(b.type) ? 0 : b.isPoi() ? 1 : 2;
                if (ra != rb) return ra - rb;
                if (a.pk / 1000 != b.pk / 1000) return Long.compare(a.pk, b.pk);
                return Long.compare(houseNumber(a), houseNumber(b));
            }
        });
        return result.size() > limit ? new ArrayList<Addr>(result.subList(0, limit)) : result;
    }

    private static long houseNumber(Addr a) {
        return houseNumber(a.house);
    }

    private static long houseNumber(String house) {
        try {
            return Long.parseLong(house.trim().replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Geocode: the n known houses and places nearest to a point (a region of 0 or unknown means all). */
    static List<Addr> nearest(Store s, long region, final double lat, final double lon, int n) {
        List<Addr> candidates = new ArrayList<Addr>();
        if (Configs.region(region) != null) {
            candidates.addAll(known(s, region));
        } else {
            for (Configs.Region r : Configs.REGIONS) candidates.addAll(known(s, r.id));
        }
        List<Addr> result = new ArrayList<Addr>();
        for (Addr a : candidates) if (!"street".equals(a.type)) result.add(a);
        Collections.sort(result, new Comparator<Addr>() {
            @Override
            public int compare(Addr a, Addr b) {
                return Double.compare(meters(lat, lon, a.lat, a.lon), meters(lat, lon, b.lat, b.lon));
            }
        });
        return result.size() > n ? new ArrayList<Addr>(result.subList(0, n)) : result;
    }

    /** The known street of a region whose name (either language) equals or contains the given one. */
    static Addr findStreet(long region, String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        Addr contains = null;
        for (Configs.Region r : Configs.REGIONS) {
            if (region != 0 && r.id != region && Configs.region(region) != null) continue;
            for (Addr a : catalogue(r.id)) {
                if (!"street".equals(a.type)) continue;
                String en = a.streetEn.toLowerCase(Locale.ROOT);
                String ru = a.streetRu.toLowerCase(Locale.ROOT);
                String enFull = (a.streetEn + " " + a.streetTypeEn).toLowerCase(Locale.ROOT);
                String ruFull = (a.streetRu + " " + a.streetTypeRu).toLowerCase(Locale.ROOT);
                if (n.equals(en) || n.equals(ru) || n.equals(enFull) || n.equals(ruFull)) return a;
                if (contains == null && (n.contains(en) || n.contains(ru))) contains = a;
            }
        }
        return contains;
    }

    /** The known house (number, building, block) on a street, or null. */
    static Addr knownHouse(Store s, Addr street, String houseNo, String korp, String str) {
        if (street == null || houseNo == null || houseNo.trim().isEmpty()) return null;
        for (Addr a : known(s, street.region)) {
            if ("address".equals(a.type) && a.streetRu.equals(street.streetRu) && a.house.equalsIgnoreCase(houseNo.trim())
                    && a.korp.equalsIgnoreCase(nz(korp).trim()) && a.str.equalsIgnoreCase(nz(str).trim())) {
                return a;
            }
        }
        return null;
    }

    /**
     * A house that is not listed: placed where the street's numbering puts it (clamped to the
     * street's ends) and kept as a new address.
     */
    static Addr placeHouse(Store s, Addr street, String houseNo, String korp, String str) {
        long number = houseNumber(houseNo);
        if (street == null || number <= 0) return null;
        List<Addr> houses = new ArrayList<Addr>();
        for (Addr a : catalogue(street.region)) {
            if ("address".equals(a.type) && a.pk / 1000 == street.pk / 1000) houses.add(a);
        }
        if (houses.isEmpty()) return null;
        Addr first = houses.get(0);
        Addr last = houses.get(houses.size() - 1);
        double f = houses.size() == 1 ? 0 : Math.min(1, (number - 1) / (double) (houses.size() - 1));
        return s.newAddress(street.region, "address", street.streetEn, street.streetRu, street.streetTypeEn,
                street.streetTypeRu, houseNo.trim(), nz(korp).trim(), nz(str).trim(), "", "",
                first.lat + (last.lat - first.lat) * f, first.lon + (last.lon - first.lon) * f);
    }

    /**
     * An address from the parts the app sends ({region, city, street, street_type, house_no,
     * house_korp, house_str, address_type, lat?, lon?}) or from a bare pk; null when it can be
     * placed nowhere. A part address that is not known yet is kept under a new pk.
     */
    static Addr resolve(Store s, JsonElement e, long defaultRegion) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            try {
                return find(s, e.getAsLong());
            } catch (RuntimeException ex) {
                return null;
            }
        }
        if (!e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        if (Json.has(o, "pk") || Json.has(o, "id")) {
            Addr known = find(s, Json.lng(o, Json.has(o, "pk") ? "pk" : "id", 0));
            if (known != null) return known;
        }
        long region = Json.lng(o, "region", 0);
        if (Configs.region(region) == null) region = defaultRegion;
        String type = Json.str(o, "address_type", "address");
        if (!TYPES.contains(type)) type = "address";
        String streetName = Json.str(o, "street", "");
        String house = Json.str(o, "house_no", "");
        String korp = Json.str(o, "house_korp", "");
        String str = Json.str(o, "house_str", "");
        Addr street = findStreet(region, streetName);
        Addr known = knownHouse(s, street, house, korp, str);
        if (known != null) return known;
        if (street != null && house.trim().isEmpty() && !Json.has(o, "lat")) return street;
        double lat = Json.dbl(o, "lat", 0);
        double lon = Json.dbl(o, "lon", 0);
        if (lat == 0 && lon == 0) return placeHouse(s, street, house, korp, str);
        String streetType = Json.str(o, "street_type", "");
        String title = Json.str(o, "title", "");
        return s.newAddress(region, type, street != null ? street.streetEn : streetName,
                street != null ? street.streetRu : streetName, street != null ? street.streetTypeEn : streetType,
                street != null ? street.streetTypeRu : streetType, house, korp, str, title, title, lat, lon);
    }
}
