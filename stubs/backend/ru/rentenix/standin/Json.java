// Stands in for the app's backend server: the JSON, form and query helpers its answers are built with.
package ru.rentenix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds answers the way the app reads them: objects only, strings as "" and never null, lists in
 * the paged envelope.
 */
final class Json {

    private Json() {
    }

    /** An object from key/value pairs; a null value becomes "". */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.add((String) keyValues[i], value(keyValues[i + 1]));
        }
        return o;
    }

    static JsonElement value(Object v) {
        if (v == null) return new JsonPrimitive("");
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Character) return new JsonPrimitive(String.valueOf(v));
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object item : (Iterable<?>) v) a.add(value(item));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    /** The one-page envelope {"count","page","prev","next","resources"}. */
    static JsonObject envelope(List<? extends JsonElement> items) {
        return page(items, 1, Integer.MAX_VALUE, null);
    }

    /**
     * One page of items. link is the host-relative path the page number is appended to, e.g.
     * "/api/passenger/2.3.0/order/?execute=0&page=". prev/next are "" where there is no page.
     */
    static JsonObject page(List<? extends JsonElement> items, int page, int size, String link) {
        int from = Math.max(0, (page - 1) * size);
        int to = (int) Math.min((long) from + size, items.size());
        JsonArray resources = new JsonArray();
        for (int i = from; i < to; i++) resources.add(items.get(i));
        boolean hasPrev = link != null && page > 1;
        boolean hasNext = link != null && to < items.size();
        return obj("count", items.size(), "page", page,
                "prev", hasPrev ? link + (page - 1) : "",
                "next", hasNext ? link + (page + 1) : "",
                "resources", resources);
    }

    /** Lenient parse, as the app's bodies and payloads are not always strict JSON; null on failure. */
    static JsonElement parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(true);
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject parseObject(String text) {
        JsonElement e = parse(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Form/query decoding ("+" is a space); a key may repeat, as in order=7&order=5. */
    static Map<String, List<String>> form(String text) {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        if (text == null) return result;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String val = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = result.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                result.put(key, values);
            }
            values.add(val);
        }
        return result;
    }

    static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !(o.get(key) instanceof JsonNull);
    }

    static String str(JsonObject o, String key, String def) {
        if (!has(o, key)) return def;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long lng(JsonObject o, String key, long def) {
        try {
            return has(o, key) ? (long) o.get(key).getAsDouble() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    static double dbl(JsonObject o, String key, double def) {
        try {
            return has(o, key) ? o.get(key).getAsDouble() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** true, "true", "True" and non-zero numbers are true. */
    static boolean bool(JsonObject o, String key) {
        if (!has(o, key)) return false;
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        return "true".equalsIgnoreCase(p.getAsString());
    }

    /** Coordinates as the app reads geometry: [[lat, lon], ...]. */
    static JsonArray geometry(List<double[]> points) {
        JsonArray a = new JsonArray();
        for (double[] p : points) {
            JsonArray pair = new JsonArray();
            pair.add(round(p[0], 6));
            pair.add(round(p[1], 6));
            a.add(pair);
        }
        return a;
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }
}
