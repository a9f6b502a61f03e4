// Stands in for the app's backend server: everything it holds, in memory (passengers, tokens, SMS
// codes, devices, addresses, favourites, orders, bonuses, promo codes, feedback, cards, pushes and
// in-app messages).
package ru.rentenix.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's state. One instance lives until {@link Backend#reset()}; every access holds the
 * instance's monitor (see Backend).
 */
final class Store {

    static final SecureRandom RANDOM = new SecureRandom();

    static final class Passenger {
        final long pk;
        final String mobile;
        String firstName = "", lastName = "", email = "", deviceId = "";
        String smsCode, smsText;
        final long joined;
        long lastLogin;
        final String inviteCode;
        int balance;
        final List<BonusRecord> ledger = new ArrayList<BonusRecord>();
        final Set<String> usedPromoCodes = new HashSet<String>();
        final Map<Long, Favourite> favourites = new LinkedHashMap<Long, Favourite>();
        final List<Feedback> feedback = new ArrayList<Feedback>();
        int unread;
        String lang = "en";

        Passenger(long pk, String mobile, long now) {
            this.pk = pk;
            this.mobile = mobile;
            this.joined = now;
            this.inviteCode = Long.toString(pk * 7919 + 100000, 36);
        }
    }

    static final class Favourite {
        final long pk;
        String title = "", comment = "", entrance = "";
        long address;

        Favourite(long pk) {
            this.pk = pk;
        }
    }

    static final class BonusRecord {
        final long pk, created, order;
        final int amount;
        final String descriptionEn, descriptionRu;

        BonusRecord(long pk, long created, long order, int amount, String descriptionEn, String descriptionRu) {
            this.pk = pk;
            this.created = created;
            this.order = order;
            this.amount = amount;
            this.descriptionEn = descriptionEn;
            this.descriptionRu = descriptionRu;
        }
    }

    static final class Feedback {
        final long pk, created;
        /** 1 = from the passenger, 2 = from support. */
        final int direction;
        final String content;

        Feedback(long pk, long created, int direction, String content) {
            this.pk = pk;
            this.created = created;
            this.direction = direction;
            this.content = content;
        }
    }

    static final class Device {
        final long pk;
        final String passenger;
        String token = "", deviceId = "", version = "", os = "", lang = "", vendor = "", model = "";
        boolean builtIn;
        long lastUsage;

        Device(long pk, String passenger) {
            this.pk = pk;
            this.passenger = passenger;
        }
    }

    static final int CARD_PENDING = 0;
    static final int CARD_ACTIVE = 1;
    static final int CARD_BLOCKED = 2;

    static final class Card {
        final long pk;
        final String passenger;
        final String secret;
        final long created;
        int status = CARD_PENDING;
        String number = "", holder = "", brand = "";

        Card(long pk, String passenger, String secret, long created) {
            this.pk = pk;
            this.passenger = passenger;
            this.secret = secret;
            this.created = created;
        }

        String hiddenNumber() {
            return number.length() < 4 ? "" : "**** **** **** " + number.substring(number.length() - 4);
        }
    }

    /** An in-app message for one passenger (mobile) or for any device (mobile null). */
    static final class Message {
        final long pk;
        final String mobile;
        final boolean important;
        final String text, buttonText, url;
        boolean delivered;

        Message(long pk, String mobile, boolean important, String text, String buttonText, String url) {
            this.pk = pk;
            this.mobile = mobile;
            this.important = important;
            this.text = text;
            this.buttonText = buttonText;
            this.url = url;
        }
    }

    /** A push the server would send: its receiver and the data (all strings, as GCM delivers them). */
    static final class Push {
        final String mobile;
        final Map<String, String> data;

        Push(String mobile, Map<String, String> data) {
            this.mobile = mobile;
            this.data = data;
        }
    }

    private long nextId = 1000;
    final Map<String, Passenger> passengers = new LinkedHashMap<String, Passenger>();
    final Map<String, Passenger> tokens = new HashMap<String, Passenger>();
    final Map<Long, Geo.Addr> createdAddresses = new LinkedHashMap<Long, Geo.Addr>();
    final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
    final Map<Long, Card> cards = new LinkedHashMap<Long, Card>();
    final List<Message> messages = new ArrayList<Message>();
    final List<Push> pushes = new ArrayList<Push>();
    final Map<String, Integer> promoCodes = new LinkedHashMap<String, Integer>();
    boolean cardsEnabled = true;

    Store() {
        promoCodes.put("WELCOME", 100);
        promoCodes.put("TAXI300", 300);
        promoCodes.put("BONUS1000", 1000);
    }

    long nextId() {
        return ++nextId;
    }

    Passenger passenger(String mobile, long now) {
        Passenger p = passengers.get(mobile);
        if (p == null) {
            p = new Passenger(nextId(), mobile, now);
            passengers.put(mobile, p);
        }
        return p;
    }

    /** A new api_token for the passenger (older ones stay valid, one per signed-in device). */
    String issueToken(Passenger p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 20; i++) b.append(String.format("%02x", RANDOM.nextInt(256)));
        String token = b.toString();
        tokens.put(token, p);
        return token;
    }

    Passenger byToken(String token) {
        return token == null ? null : tokens.get(token.trim());
    }

    /** A made-from-parts address, reusing an identical one made before. */
    Geo.Addr newAddress(long region, String type, String streetEn, String streetRu, String streetTypeEn,
            String streetTypeRu, String house, String korp, String str, String titleEn, String titleRu,
            double lat, double lon) {
        for (Geo.Addr a : createdAddresses.values()) {
            if (a.region == region && a.type.equals(type) && a.streetRu.equals(streetRu) && a.house.equals(house)
                    && a.korp.equals(korp) && a.str.equals(str) && a.titleRu.equals(titleRu)
                    && Geo.meters(a.lat, a.lon, lat, lon) < 30) {
                return a;
            }
        }
        Geo.Addr a = new Geo.Addr(50000000L + nextId(), region, type, streetEn, streetRu, streetTypeEn, streetTypeRu,
                house, korp, str, titleEn, titleRu, lat, lon);
        createdAddresses.put(a.pk, a);
        return a;
    }

    void credit(Passenger p, long now, long order, int amount, String en, String ru) {
        p.balance += amount;
        p.ledger.add(new BonusRecord(nextId(), now, order, amount, en, ru));
    }

    void push(String mobile, Object... keyValues) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) data.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        pushes.add(new Push(mobile, data));
    }

    Card activeCard(Passenger p) {
        Card last = null;
        for (Card c : cards.values()) if (c.passenger.equals(p.mobile) && c.status == CARD_ACTIVE) last = c;
        return last;
    }
}
