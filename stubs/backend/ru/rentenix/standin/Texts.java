// Stands in for the app's backend server: its texts in Russian and English and its humanized times.
package ru.rentenix.standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every text the server answers with, chosen by the first language of the Accept-language header
 * ("ru" gives Russian, anything else English). Times are shown in the region's time zone.
 */
final class Texts {

    private Texts() {
    }

    /** "ru" or "en" from "ru;q=1.0, en;q=0.8". */
    static String lang(String acceptLanguage) {
        if (acceptLanguage == null) return "en";
        String first = acceptLanguage.trim().toLowerCase(Locale.ROOT);
        return first.startsWith("ru") ? "ru" : "en";
    }

    static String pick(String lang, String en, String ru) {
        return "ru".equals(lang) ? ru : en;
    }

    static String currency(String lang) {
        return pick(lang, "rub", "руб.");
    }

    static String money(String lang, long amount) {
        return amount + " " + currency(lang);
    }

    static String minutes(String lang, long minutes) {
        return minutes + " " + pick(lang, "min", "мин");
    }

    static TimeZone zone(int tzSeconds) {
        TimeZone zone = TimeZone.getTimeZone("GMT");
        zone.setRawOffset(tzSeconds * 1000);
        return zone;
    }

    private static String format(String pattern, String lang, long ms, int tzSeconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, "ru".equals(lang) ? new Locale("ru") : Locale.ENGLISH);
        f.setTimeZone(zone(tzSeconds));
        return f.format(new Date(ms));
    }

    /** Days between the local dates of two instants (0 = same day). */
    private static int dayDiff(long ms, long now, int tzSeconds) {
        long da = (ms + tzSeconds * 1000L) / 86400000L;
        long db = (now + tzSeconds * 1000L) / 86400000L;
        return (int) (da - db);
    }

    /** "today at 14:30", "tomorrow at 09:05", "12 Mar at 14:30". */
    static String when(String lang, long ms, long now, int tz) {
        String time = format("HH:mm", lang, ms, tz);
        int days = dayDiff(ms, now, tz);
        if (days == 0) return pick(lang, "today at ", "сегодня в ") + time;
        if (days == 1) return pick(lang, "tomorrow at ", "завтра в ") + time;
        if (days == -1) return pick(lang, "yesterday at ", "вчера в ") + time;
        return format(pick(lang, "d MMM", "d MMMM"), lang, ms, tz) + pick(lang, " at ", " в ") + time;
    }

    /** "in 25 min", "5 min ago", "now". */
    static String distance(String lang, long ms, long now) {
        long minutes = Math.round((ms - now) / 60000.0);
        if (minutes == 0) return pick(lang, "now", "сейчас");
        String span;
        long abs = Math.abs(minutes);
        if (abs < 120) {
            span = minutes(lang, abs);
        } else {
            span = (abs / 60) + " " + pick(lang, "h", "ч") + (abs % 60 == 0 ? "" : " " + minutes(lang, abs % 60));
        }
        return minutes > 0 ? pick(lang, "in ", "через ") + span : span + pick(lang, " ago", " назад");
    }

    /** "12.03.2025 14:30". */
    static String exact(String lang, long ms, int tz) {
        return format(pick(lang, "dd MMM yyyy, HH:mm", "dd.MM.yyyy HH:mm"), lang, ms, tz);
    }

    /** ISO-8601 with offset, as record dates are sent. */
    static String iso(long ms, int tz) {
        return format("yyyy-MM-dd'T'HH:mm:ssXXX", "en", ms, tz);
    }

    static String statusDisplay(String lang, String status) {
        if ("Preview".equals(status)) return pick(lang, "Draft", "Черновик");
        if ("Published".equals(status)) return pick(lang, "Order placed", "Заказ принят");
        if ("WaitForCarAssigment".equals(status)) return pick(lang, "Looking for a car", "Ищем машину");
        if ("CarOnTheWayToPassenger".equals(status)) return pick(lang, "The car is on the way", "Машина едет к вам");
        if ("CabWaitingForPassenger".equals(status)) return pick(lang, "The car is waiting", "Машина ожидает");
        if ("PassengerInCab".equals(status)) return pick(lang, "On the way", "В пути");
        if ("Completed".equals(status) || "Paid".equals(status)) return pick(lang, "Trip completed", "Поездка завершена");
        if ("CanceledByUser".equals(status)) return pick(lang, "Cancelled by you", "Отменён вами");
        if ("CanceledByTaxistation".equals(status)) return pick(lang, "Cancelled by the taxi service", "Отменён службой такси");
        if ("Expired".equals(status)) return pick(lang, "No car was found", "Машина не найдена");
        return status;
    }
}
