// Stands in for the app's backend server (production.example, development.example,
// test.development.example): an HTTPS server on the loopback address, port 443, keeping all its
// state in memory. Tests start it in their own JVM; main() runs it alone.
package ru.rentenix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server and the handles tests use: {@link #start()} once per JVM, {@link #reset()} between
 * tests, SMS codes, order stepping, pushes, in-app messages, the cards flag and promo codes.
 * Nothing here touches android.* classes.
 */
public final class Backend {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final String PASSENGER_API = "/api/passenger/2.3.0/";
    static final String GEO_API = "/api/geo/2.0.0/";
    private static final String CONTROL_THREAD = "backend-stand-in-control";

    /**
     * Time between two automatic status steps of an order. 0 or less: orders move only through
     * {@link #advanceOrder(long)} and {@link #setOrderStatus(long, String)}.
     */
    public static volatile long stepMillis = Long.getLong("standin.stepMillis", 5000L);

    /** How long a finished order stays in the active list (order/?execute=1). */
    public static volatile long keepFinishedMillis = 60000L;

    /** The global config's min_version: an app older than it must be updated. */
    public static volatile String minVersion = "1.0";

    /** The global config's current_android_version (2.3 is 2300): a higher one advises an update. */
    public static volatile long currentAndroidVersion = Configs.CURRENT_ANDROID_VERSION;

    /** The host names the requests since the last reset were sent to (their Host header). */
    private static final Set<String> hosts = Collections.synchronizedSet(new LinkedHashSet<String>());

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Thread control;
    private static Store store = new Store();

    private Backend() {
    }

    /** Starts the server unless it runs already. */
    public static synchronized void start() {
        if (server != null) return;
        stopOtherInstances();
        int port = Integer.getInteger("standin.port", 443);
        char[] password = "stand-in".toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(keystore());
            try {
                keys.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // Listens where the app's host names point (stubs/hosts: a loopback address).
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("production.example"), port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("The backend stand-in cannot start on port " + port, e);
        }
        control = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    stop();
                }
            }
        }, CONTROL_THREAD);
        control.setDaemon(true);
        control.start();
        System.out.println("Backend stand-in listening on https://" + server.getAddress().getAddress().getHostAddress()
                + ":" + port + "/");
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        if (control != null && control != Thread.currentThread()) control.interrupt();
        control = null;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /**
     * A copy of these classes loaded by another class loader (another Robolectric sandbox) may hold
     * the port: its control thread is interrupted, which stops it.
     */
    private static void stopOtherInstances() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (CONTROL_THREAD.equals(t.getName()) && t != control) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static File keystore() {
        String path = System.getProperty("standin.keystore");
        if (path != null) return new File(path);
        File local = new File("stubs/backend/stand-in.jks");
        if (local.exists()) return local;
        path = System.getProperty("javax.net.ssl.trustStore");
        return path != null ? new File(path) : local;
    }

    /** Forgets everything (passengers, orders, ...) and restores the default settings. */
    public static void reset() {
        synchronized (Backend.class) {
            store = new Store();
        }
        stepMillis = Long.getLong("standin.stepMillis", 5000L);
        keepFinishedMillis = 60000L;
        minVersion = "1.0";
        currentAndroidVersion = Configs.CURRENT_ANDROID_VERSION;
        hosts.clear();
    }

    /** The host names requests came to since the last reset, first seen first. */
    public static List<String> hosts() {
        synchronized (hosts) {
            return new ArrayList<String>(hosts);
        }
    }

    static synchronized Store store() {
        return store;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- test-facing handles ----

    /** The last SMS code sent to an 11-digit mobile, or null. */
    public static String lastSmsCode(String mobile) {
        Store s = store();
        synchronized (s) {
            Store.Passenger p = s.passengers.get(digits(mobile));
            return p == null ? null : p.smsCode;
        }
    }

    /** The whole last SMS to a mobile (from "renteNix", ending ": 1234"), or null. */
    public static String lastSmsText(String mobile) {
        Store s = store();
        synchronized (s) {
            Store.Passenger p = s.passengers.get(digits(mobile));
            return p == null ? null : p.smsText;
        }
    }

    /** A passenger's first_name, last_name and email as the backend holds them, or null. */
    public static Map<String, String> passengerFields(String mobile) {
        Store s = store();
        synchronized (s) {
            Store.Passenger p = s.passengers.get(digits(mobile));
            if (p == null) return null;
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("first_name", p.firstName);
            fields.put("last_name", p.lastName);
            fields.put("email", p.email);
            return fields;
        }
    }

    /** The push ids (device_token) that a passenger's devices sent through devicetoken/. */
    public static List<String> deviceTokens(String mobile) {
        return ofDevices(mobile, d -> d.token);
    }

    /** The language each of a passenger's devices told in the User-Agent of devicetoken/. */
    public static List<String> deviceLanguages(String mobile) {
        return ofDevices(mobile, d -> d.lang);
    }

    private static List<String> ofDevices(String mobile, Function<Store.Device, String> field) {
        Store s = store();
        synchronized (s) {
            List<String> values = new ArrayList<String>();
            for (Store.Device d : s.devices.values()) if (d.passenger.equals(digits(mobile))) values.add(field.apply(d));
            return values;
        }
    }

    /** Signs a passenger up directly, as create/ plus token/ would; returns the api_token. */
    public static String register(String mobile) {
        Store s = store();
        synchronized (s) {
            Store.Passenger p = s.passenger(digits(mobile), now());
            p.lastLogin = now();
            return s.issueToken(p);
        }
    }

    /** The passenger's orders, oldest first. */
    public static List<Long> orderIds(String mobile) {
        Store s = store();
        synchronized (s) {
            List<Long> ids = new ArrayList<Long>();
            for (Order o : s.orders.values()) if (o.mobile.equals(digits(mobile))) ids.add(o.pk);
            return ids;
        }
    }

    public static String orderStatus(long orderId) {
        Store s = store();
        synchronized (s) {
            Order.catchUp(s, now());
            Order o = s.orders.get(orderId);
            return o == null ? null : o.status;
        }
    }

    /** An order's fields as the backend sends them (nested ones as JSON text), or null. */
    public static Map<String, String> orderFields(long orderId) {
        Store s = store();
        synchronized (s) {
            Order o = s.orders.get(orderId);
            if (o == null) return null;
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Map.Entry<String, JsonElement> e : o.record(s, "en", now()).getAsJsonObject("fields").entrySet()) {
                fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
            return fields;
        }
    }

    /** Moves an order one status on at once; returns the new status (unchanged at the end). */
    public static String advanceOrder(long orderId) {
        Store s = store();
        synchronized (s) {
            Order.catchUp(s, now());
            Order o = s.orders.get(orderId);
            if (o == null) throw new IllegalArgumentException("No order " + orderId);
            Order.advance(s, o, now());
            return o.status;
        }
    }

    /** Puts an order into any status, e.g. CanceledByTaxistation or Expired (a push is recorded). */
    public static void setOrderStatus(long orderId, String status) {
        Store s = store();
        synchronized (s) {
            Order.catchUp(s, now());
            Order o = s.orders.get(orderId);
            if (o == null) throw new IllegalArgumentException("No order " + orderId);
            Order.setStatus(s, o, status, now());
        }
    }

    /** The pushes recorded so far for a passenger (mobile or api_token), kept in the queue. */
    public static List<Map<String, String>> pushesFor(String mobileOrToken) {
        Store s = store();
        synchronized (s) {
            Order.catchUp(s, now());
            String mobile = mobileOf(s, mobileOrToken);
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
            for (Store.Push p : s.pushes) if (p.mobile.equals(mobile)) result.add(new LinkedHashMap<String, String>(p.data));
            return result;
        }
    }

    /** Takes every recorded push out of the queue (data as GCM would deliver it). */
    public static List<Map<String, String>> takePushes() {
        return takePushes(null);
    }

    /** Takes a passenger's (mobile or api_token; null: everybody's) recorded pushes out of the queue. */
    public static List<Map<String, String>> takePushes(String mobileOrToken) {
        Store s = store();
        synchronized (s) {
            Order.catchUp(s, now());
            String mobile = mobileOrToken == null ? null : mobileOf(s, mobileOrToken);
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
            for (Iterator<Store.Push> i = s.pushes.iterator(); i.hasNext(); ) {
                Store.Push p = i.next();
                if (mobile == null || p.mobile.equals(mobile)) {
                    result.add(p.data);
                    i.remove();
                }
            }
            return result;
        }
    }

    /**
     * Queues an in-app message that push/ answers once: for one passenger's mobile, or for any
     * device when mobile is null. Returns its id (push/?id= answers it again).
     */
    public static long queueMessage(String mobile, boolean important, String text, String buttonText, String url) {
        Store s = store();
        synchronized (s) {
            Store.Message m = new Store.Message(s.nextId(), mobile == null ? null : digits(mobile), important, text,
                    buttonText, url);
            s.messages.add(m);
            return m.pk;
        }
    }

    /** Switches features.cards in the global config (and card adding). */
    public static void setCardsEnabled(boolean enabled) {
        Store s = store();
        synchronized (s) {
            s.cardsEnabled = enabled;
        }
    }

    /** The valid promo codes and the bonuses each credits (each once per passenger). */
    public static Map<String, Integer> promoCodes() {
        Store s = store();
        synchronized (s) {
            return new LinkedHashMap<String, Integer>(s.promoCodes);
        }
    }

    /** Credits (or with a negative amount debits) a passenger's bonus balance through the ledger. */
    public static void creditBonuses(String mobile, int amount) {
        Store s = store();
        synchronized (s) {
            Store.Passenger p = s.passengers.get(digits(mobile));
            if (p == null) throw new IllegalArgumentException("No passenger " + mobile);
            s.credit(p, now(), 0, amount, "Bonuses from the service", "Бонусы от сервиса");
        }
    }

    public static int bonusBalance(String mobile) {
        Store s = store();
        synchronized (s) {
            Store.Passenger p = s.passengers.get(digits(mobile));
            return p == null ? 0 : p.balance;
        }
    }

    /**
     * Fills and submits the card page a creditcard/ POST redirected to, as the user would in the
     * web view (expiry as MM/YY). Returns true when the card got bound (status active).
     */
    public static boolean submitCardForm(String redirectUrl, String number, String holder, String expiry, String cvv) {
        Map<String, List<String>> q = Json.form(redirectUrl.substring(redirectUrl.indexOf('?') + 1));
        Store s = store();
        synchronized (s) {
            return Pages.bindCard(s, "en", Json.first(q, "card"), Json.first(q, "secret"), number, holder, expiry, cvv) == null;
        }
    }

    private static String mobileOf(Store s, String mobileOrToken) {
        Store.Passenger p = s.byToken(mobileOrToken);
        return p != null ? p.mobile : digits(mobileOrToken);
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    // ---- HTTP ----

    /** One request as the handlers see it. */
    static final class Call {
        final String method, path, lang, host, auth, userAgent, body;
        final Map<String, List<String>> query;

        Call(String method, String path, String rawQuery, String body, String lang, String host, String auth,
                String userAgent) {
            this.method = method;
            this.path = path;
            this.query = Json.form(rawQuery);
            this.body = body;
            this.lang = lang;
            this.host = host;
            this.auth = auth;
            this.userAgent = userAgent == null ? "" : userAgent;
        }

        String q(String key) {
            return Json.first(query, key);
        }

        boolean is(String m) {
            return method.equalsIgnoreCase(m);
        }
    }

    static final class Reply {
        final int status;
        final String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonObject o) {
            return new Reply(200, "application/json; charset=utf-8", o.toString());
        }

        static Reply html(int status, String page) {
            return new Reply(status, "text/html; charset=utf-8", page);
        }
    }

    /** An error answer: the status and a message in the body (the app shows only the status). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        try {
            String body = read(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "production.example";
            if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            hosts.add(host);
            Call call = new Call(method, Json.decode(path), ex.getRequestURI().getRawQuery(), body,
                    Texts.lang(ex.getRequestHeaders().getFirst("Accept-language")), host,
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("User-Agent"));
            Store s = store();
            synchronized (s) {
                Order.catchUp(s, now());
                reply = route(s, call);
            }
        } catch (Fail f) {
            reply = new Reply(f.status, "application/json; charset=utf-8",
                    Json.obj("error", f.getMessage(), "detail", f.getMessage()).toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8", Json.obj("error", String.valueOf(e)).toString());
        }
        byte[] bytes = reply.body.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Reply route(Store s, Call c) {
        if (c.path.startsWith(PASSENGER_API)) return Service.passengerApi(s, c, c.path.substring(PASSENGER_API.length()));
        if (c.path.startsWith(GEO_API)) return Service.geoApi(s, c, c.path.substring(GEO_API.length()));
        if (c.path.startsWith("/mobile/")) return Pages.page(s, c, c.path.substring("/mobile/".length()));
        throw new Fail(404, "Not found: " + c.path);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return new String(out.toByteArray(), UTF8);
    }

    /** Runs the server alone: java ... ru.rentenix.standin.Backend (port 443 needs root). */
    public static void main(String[] args) throws InterruptedException {
        start();
        while (true) Thread.sleep(Long.MAX_VALUE);
    }
}
