// Stands in for the app's backend server: its regions, tariffs, taxi services and drivers, and the
// global and region configs built from them.
package ru.rentenix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reference data the server holds. Answers (configs, prices, drivers) are computed from it.
 */
final class Configs {

    private Configs() {
    }

    static final class Region {
        final long id;
        final String en, ru, enIn, ruIn;
        final int tz;
        final double lat, lon;
        final boolean hasUrgent;
        /** Multiplies every tariff of the region. */
        final double priceFactor;
        final int[] carClasses;

        Region(long id, String en, String ru, String enIn, String ruIn, int tz, double lat, double lon,
                boolean hasUrgent, double priceFactor, int... carClasses) {
            this.id = id;
            this.en = en;
            this.ru = ru;
            this.enIn = enIn;
            this.ruIn = ruIn;
            this.tz = tz;
            this.lat = lat;
            this.lon = lon;
            this.hasUrgent = hasUrgent;
            this.priceFactor = priceFactor;
            this.carClasses = carClasses;
        }

        String title(String lang) {
            return Texts.pick(lang, en, ru);
        }

        boolean hasCarClass(int id) {
            for (int c : carClasses) if (c == id) return true;
            return false;
        }
    }

    static final class CarClass {
        final int id;
        final String en, ru;
        final int base, perKm;

        CarClass(int id, String en, String ru, int base, int perKm) {
            this.id = id;
            this.en = en;
            this.ru = ru;
            this.base = base;
            this.perKm = perKm;
        }
    }

    /** An order option priced on top of the fare; type is a TariffExtra.EXTRA_TYPE name. */
    static final class Extra {
        final int id;
        final String type, en, ru;
        final int price;

        Extra(int id, String type, String en, String ru, int price) {
            this.id = id;
            this.type = type;
            this.en = en;
            this.ru = ru;
            this.price = price;
        }
    }

    static final class Station {
        final long id, region;
        final String en, ru, number;

        Station(long id, long region, String en, String ru, String number) {
            this.id = id;
            this.region = region;
            this.en = en;
            this.ru = ru;
            this.number = number;
        }

        /** "74951112233" as "+7 (495) 111-22-33". */
        String humanizedNumber() {
            return "+" + number.charAt(0) + " (" + number.substring(1, 4) + ") " + number.substring(4, 7) + "-"
                    + number.substring(7, 9) + "-" + number.substring(9);
        }
    }

    static final class Driver {
        final long station;
        final String en, ru, brand, color, colorEn, colorRu, plate, mobile, license;

        Driver(long station, String en, String ru, String brand, String color, String colorEn, String colorRu,
                String plate, String mobile, String license) {
            this.station = station;
            this.en = en;
            this.ru = ru;
            this.brand = brand;
            this.color = color;
            this.colorEn = colorEn;
            this.colorRu = colorRu;
            this.plate = plate;
            this.mobile = mobile;
            this.license = license;
        }
    }

    static final List<Region> REGIONS = Arrays.asList(
            new Region(1, "Moscow", "Москва", "Moscow", "Москве", 3 * 3600, 55.755786, 37.617633, true, 1.0,
                    10, 20, 30, 40),
            new Region(2, "Saint Petersburg", "Санкт-Петербург", "Saint Petersburg", "Санкт-Петербурге", 3 * 3600,
                    59.939095, 30.315868, false, 0.9, 10, 20, 30));

    static final List<CarClass> CAR_CLASSES = Arrays.asList(
            new CarClass(10, "Economy", "Эконом", 150, 20),
            new CarClass(20, "Comfort", "Комфорт", 250, 25),
            new CarClass(30, "Business", "Бизнес", 500, 40),
            new CarClass(40, "Minivan", "Минивэн", 350, 30));

    static final List<Extra> EXTRAS = Arrays.asList(
            new Extra(1, "conditioner", "Air conditioner", "Кондиционер", 50),
            new Extra(2, "smoke", "Non-smoking driver", "Некурящий водитель", 0),
            new Extra(3, "long_length", "Station wagon", "Универсал", 100),
            new Extra(4, "child_seat", "Child seat", "Детское кресло", 150),
            new Extra(5, "meet_sign", "Meeting with a name sign", "Встреча с табличкой", 200),
            new Extra(6, "other", "Pet transport", "Перевозка животных", 100));

    static final List<Station> STATIONS = Arrays.asList(
            new Station(1, 1, "Capital Taxi", "Столичное такси", "74951112233"),
            new Station(2, 1, "City Cab", "Городское такси", "74954445566"),
            new Station(3, 2, "Neva Taxi", "Невское такси", "78127778899"),
            new Station(4, 2, "Northern Cab", "Северное такси", "78123332211"));

    static final List<Driver> DRIVERS = Arrays.asList(
            new Driver(1, "Ivan Petrov", "Иван Петров", "Skoda Octavia", "FFFFFF", "white", "белая",
                    "A123BC 77", "79161234501", "77 AB 123456"),
            new Driver(1, "Sergey Volkov", "Сергей Волков", "Hyundai Solaris", "FFD700", "yellow", "жёлтая",
                    "K456MH 77", "79161234502", "77 AB 234567"),
            new Driver(2, "Alexey Smirnov", "Алексей Смирнов", "Toyota Camry", "000000", "black", "чёрная",
                    "O789PC 99", "79161234503", "77 AB 345678"),
            new Driver(2, "Dmitry Orlov", "Дмитрий Орлов", "Kia Rio", "C0C0C0", "silver", "серебристая",
                    "T321YX 199", "79161234504", "77 AB 456789"),
            new Driver(3, "Pavel Sokolov", "Павел Соколов", "Volkswagen Polo", "FFFFFF", "white", "белый",
                    "B654EK 78", "79211234505", "78 CD 123456"),
            new Driver(3, "Nikolay Lebedev", "Николай Лебедев", "Ford Focus", "1E3A8A", "blue", "синий",
                    "M987HA 98", "79211234506", "78 CD 234567"),
            new Driver(4, "Andrey Kozlov", "Андрей Козлов", "Renault Logan", "FFD700", "yellow", "жёлтый",
                    "E246TO 178", "79211234507", "78 CD 345678"));

    /** Percent of a trip's price credited as bonuses when it is not paid with bonuses. */
    static final int CASHBACK_PERCENT = 5;

    /** The app's version as the config compares it: "2.3" is 2300. */
    static final long CURRENT_ANDROID_VERSION = 2300;

    static Region region(long id) {
        for (Region r : REGIONS) if (r.id == id) return r;
        return null;
    }

    static CarClass carClass(int id) {
        for (CarClass c : CAR_CLASSES) if (c.id == id) return c;
        return null;
    }

    static Extra extra(String type) {
        for (Extra e : EXTRAS) if (e.type.equals(type)) return e;
        return null;
    }

    static List<Station> stations(long region) {
        List<Station> result = new ArrayList<Station>();
        for (Station s : STATIONS) if (s.region == region) result.add(s);
        return result;
    }

    static Station station(long id) {
        for (Station s : STATIONS) if (s.id == id) return s;
        return null;
    }

    static List<Driver> drivers(long region) {
        List<Driver> result = new ArrayList<Driver>();
        for (Driver d : DRIVERS) if (station(d.station).region == region) result.add(d);
        return result;
    }

    static int tariff(int base, Region region) {
        return (int) Math.round(base * region.priceFactor);
    }

    static JsonObject regionRecord(Region r, String lang) {
        return Json.obj("pk", r.id, "model", "main.region", "fields", Json.obj(
                "title", r.title(lang),
                "title_in", Texts.pick(lang, r.enIn, r.ruIn),
                "short_title", r.title(lang),
                "title_localized", r.title(lang),
                "tz", r.tz,
                "lat", r.lat,
                "lon", r.lon,
                "has_bonuses", true,
                "rentenix_enabled", true));
    }

    static JsonObject globalConfig(String lang, long nowMs, boolean cards) {
        JsonArray regions = new JsonArray();
        for (Region r : REGIONS) regions.add(regionRecord(r, lang));
        String link = "${invite_link}";
        JsonObject invite = Json.obj(
                "email", Texts.pick(lang,
                        "Hi! I order taxis with renteNix: quick, cheap and with bonuses for every trip. Join me: " + link,
                        "Привет! Я заказываю такси через renteNix: быстро, недорого и с бонусами за каждую поездку. Присоединяйся: " + link),
                "email_subject", Texts.pick(lang, "Taxi with bonuses", "Такси с бонусами"),
                "facebook", Texts.pick(lang, "I order taxis with renteNix and get bonuses for every trip: " + link,
                        "Заказываю такси через renteNix и получаю бонусы за каждую поездку: " + link),
                "sms", Texts.pick(lang, "Try renteNix taxi, bonuses for the first trip: " + link,
                        "Попробуй такси renteNix, бонусы за первую поездку: " + link),
                "vk", Texts.pick(lang, "Taxi with bonuses for every trip: " + link,
                        "Такси с бонусами за каждую поездку: " + link),
                "twitter", Texts.pick(lang, "Taxi with bonuses: " + link, "Такси с бонусами: " + link));
        return Json.obj(
                "utc", nowMs / 1000L,
                "invite_texts", invite,
                "current_android_version", Backend.currentAndroidVersion,
                "current_ios_version", CURRENT_ANDROID_VERSION,
                "android_version_update_text", Texts.pick(lang, "A new version of the app is available.",
                        "Доступна новая версия приложения."),
                "ios_version_update_text", Texts.pick(lang, "A new version of the app is available.",
                        "Доступна новая версия приложения."),
                "bonuses_invite_help_text", Texts.pick(lang,
                        "Invite friends: each of you gets bonuses after your friend's first trip.",
                        "Приглашайте друзей: после первой поездки друга бонусы получите вы оба."),
                "min_version", Json.obj("version", Backend.minVersion),
                "regions", regions,
                "canceled_by_user_reasons", Arrays.asList(
                        Texts.pick(lang, "My plans have changed", "Изменились планы"),
                        Texts.pick(lang, "The car is late", "Машина опаздывает"),
                        Texts.pick(lang, "I found another car", "Нашёл другую машину"),
                        Texts.pick(lang, "I ordered by mistake", "Заказал по ошибке")),
                "android_builin_paths", Arrays.asList("/system/etc/", "/system/vendor/etc/"),
                "android_apk_vendor_names", Json.obj("samsung", "rentenix_samsung", "fly", "rentenix_fly"),
                "features", Json.obj("cards", cards));
    }

    static JsonObject regionConfig(Region r, String lang) {
        JsonArray classes = new JsonArray();
        for (int id : r.carClasses) {
            CarClass c = carClass(id);
            int base = tariff(c.base, r);
            String text = Texts.pick(lang, "from ", "от ") + Texts.money(lang, base);
            classes.add(Json.obj("id", c.id, "pk", c.id, "title", Texts.pick(lang, c.en, c.ru),
                    "value", text, "price", text, "per_km", tariff(c.perKm, r)));
        }
        JsonArray extras = new JsonArray();
        for (Extra e : EXTRAS) {
            int price = tariff(e.price, r);
            String text = price == 0 ? Texts.pick(lang, "free", "бесплатно") : "+" + Texts.money(lang, price);
            extras.add(Json.obj("id", e.id, "pk", e.id, "title", Texts.pick(lang, e.en, e.ru),
                    "price", text, "value", text, "type", e.type));
        }
        JsonArray airports = new JsonArray();
        JsonArray railways = new JsonArray();
        for (Geo.Addr a : Geo.catalogue(r.id)) {
            if ("airport".equals(a.type)) airports.add(a.poiRecord(lang));
            if ("railway".equals(a.type)) railways.add(a.poiRecord(lang));
        }
        return Json.obj(
                "region", r.id,
                "has_urgent", r.hasUrgent,
                "tz", r.tz,
                "car_classes", classes,
                "extras", extras,
                "pois", Json.obj("airports", airports, "railways", railways));
    }

    static JsonObject stationRecord(Station s, String lang) {
        return Json.obj("pk", s.id, "model", "main.taxistation", "fields", Json.obj(
                "title", Texts.pick(lang, s.en, s.ru),
                "region", s.region,
                "humanized_number", s.humanizedNumber(),
                "number", s.number));
    }
}
