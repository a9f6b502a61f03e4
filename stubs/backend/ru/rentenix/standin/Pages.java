// Stands in for the app's backend server: the web pages under /mobile/ (how bonuses are spent and
// earned, the card binding form, the invitation page).
package ru.rentenix.standin;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.rentenix.standin.Backend.Call;
import ru.rentenix.standin.Backend.Fail;
import ru.rentenix.standin.Backend.Reply;

/**
 * Pages are built from the server's data (tariffs, cashback, cards, passengers) in the language of
 * the Accept-Language header.
 */
final class Pages {

    private Pages() {
    }

    static Reply page(Store s, Call c, String name) {
        if (name.equals("bonus_spend.html") && c.is("GET")) return Reply.html(200, spend(c.lang));
        if (name.equals("bonus_earn.html") && c.is("GET")) return Reply.html(200, earn(c.lang));
        if (name.equals("invite.html") && c.is("GET")) return Reply.html(200, invite(s, c.lang, c.q("code")));
        if (name.equals("card")) {
            if (c.is("GET")) {
                Store.Card card = pending(s, c.q("card"), c.q("secret"));
                if (card == null) return Reply.html(404, html(c.lang, Texts.pick(c.lang, "Card", "Карта"),
                        "<p>" + Texts.pick(c.lang, "This link is not valid.", "Ссылка недействительна.") + "</p>"));
                return Reply.html(200, cardForm(c.lang, card, ""));
            }
            if (c.is("POST")) {
                Map<String, List<String>> form = Json.form(c.body);
                String error = bindCard(s, c.lang, Json.first(form, "card"), Json.first(form, "secret"), Json.first(form, "number"),
                        Json.first(form, "holder"), Json.first(form, "expiry"), Json.first(form, "cvv"));
                Store.Card card = s.cards.get(parseLong(Json.first(form, "card")));
                if (error == null) {
                    return Reply.html(200, html(c.lang, Texts.pick(c.lang, "Card bound", "Карта привязана"),
                            "<p id=\"result\">" + Texts.pick(c.lang, "Your card ", "Ваша карта ") + esc(card.brand) + " "
                                    + esc(card.hiddenNumber()) + Texts.pick(c.lang, " is bound. You can go back to the app.",
                                    " привязана. Можно вернуться в приложение.") + "</p>"));
                }
                if (card == null || card.status != Store.CARD_PENDING) {
                    return Reply.html(404, html(c.lang, Texts.pick(c.lang, "Card", "Карта"), "<p>" + esc(error) + "</p>"));
                }
                return Reply.html(400, cardForm(c.lang, card, error));
            }
        }
        throw new Fail(404, "No page " + name);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Store.Card pending(Store s, String id, String secret) {
        Store.Card card = s.cards.get(parseLong(id));
        return card != null && card.status == Store.CARD_PENDING && card.secret.equals(secret) ? card : null;
    }

    /**
     * Binds a pending card: a valid number (Luhn), a holder, an expiry MM/YY not passed and a CVV.
     * Returns null when bound, else what is wrong.
     */
    static String bindCard(Store s, String lang, String id, String secret, String number, String holder, String expiry, String cvv) {
        Store.Card card = pending(s, id, secret);
        if (card == null) return Texts.pick(lang, "This link is not valid.", "Ссылка недействительна.");
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        if (!digits.matches("\\d{13,19}") || !luhn(digits)) return Texts.pick(lang, "Wrong card number.", "Неверный номер карты.");
        if (holder == null || holder.trim().isEmpty()) return Texts.pick(lang, "Enter the card holder's name.", "Укажите владельца карты.");
        if (expiry == null || !expiry.trim().matches("(0[1-9]|1[0-2])/\\d{2}")) return Texts.pick(lang, "Enter the expiry date as MM/YY.", "Укажите срок действия как ММ/ГГ.");
        int month = Integer.parseInt(expiry.trim().substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.trim().substring(3));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) return Texts.pick(lang, "The card has expired.", "Срок действия карты истёк.");
        if (cvv == null || !cvv.trim().matches("\\d{3,4}")) return Texts.pick(lang, "Wrong CVV.", "Неверный CVV.");
        card.number = digits;
        card.holder = holder.trim().toUpperCase(java.util.Locale.ROOT);
        card.brand = brand(digits);
        card.status = Store.CARD_ACTIVE;
        return null;
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    static String brand(String digits) {
        int two = Integer.parseInt(digits.substring(0, 2));
        int four = Integer.parseInt(digits.substring(0, 4));
        if (four >= 2200 && four <= 2204) return "MIR";
        if (digits.startsWith("4")) return "VISA";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        if (digits.startsWith("34") || digits.startsWith("37")) return "American Express";
        return "Card";
    }

    private static String cardForm(String lang, Store.Card card, String error) {
        String body = (error.isEmpty() ? "" : "<p id=\"error\" style=\"color:#b00020\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/mobile/card\">"
                + "<input type=\"hidden\" name=\"card\" value=\"" + card.pk + "\">"
                + "<input type=\"hidden\" name=\"secret\" value=\"" + esc(card.secret) + "\">"
                + "<p><label>" + Texts.pick(lang, "Card number", "Номер карты")
                + "<br><input name=\"number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label></p>"
                + "<p><label>" + Texts.pick(lang, "Card holder", "Владелец карты")
                + "<br><input name=\"holder\" autocomplete=\"cc-name\"></label></p>"
                + "<p><label>" + Texts.pick(lang, "Valid thru (MM/YY)", "Срок действия (ММ/ГГ)")
                + "<br><input name=\"expiry\" placeholder=\"MM/YY\"></label></p>"
                + "<p><label>CVV<br><input name=\"cvv\" type=\"password\" inputmode=\"numeric\"></label></p>"
                + "<p><button type=\"submit\">" + Texts.pick(lang, "Bind the card", "Привязать карту") + "</button></p>"
                + "</form>";
        return html(lang, Texts.pick(lang, "Bind a bank card", "Привязка банковской карты"), body);
    }

    private static String spend(String lang) {
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(Texts.pick(lang,
                "One bonus is one rouble. Pay for a whole trip with bonuses when your balance covers its price: choose \u201cBonuses\u201d when you order.",
                "Один бонус равен одному рублю. Оплатите поездку бонусами целиком, если их хватает на её стоимость: выберите \u00abБонусы\u00bb при заказе."))
                .append("</p><table><tr><th>").append(Texts.pick(lang, "City", "Город")).append("</th><th>")
                .append(Texts.pick(lang, "Class", "Класс")).append("</th><th>")
                .append(Texts.pick(lang, "Trips from, bonuses", "Поездка от, бонусов")).append("</th></tr>");
        for (Configs.Region r : Configs.REGIONS) {
            for (int id : r.carClasses) {
                Configs.CarClass c = Configs.carClass(id);
                b.append("<tr><td>").append(esc(r.title(lang))).append("</td><td>").append(esc(Texts.pick(lang, c.en, c.ru)))
                        .append("</td><td>").append(Configs.tariff(c.base, r)).append("</td></tr>");
            }
        }
        b.append("</table>");
        return html(lang, Texts.pick(lang, "How to spend bonuses", "Как потратить бонусы"), b.toString());
    }

    private static String earn(String lang) {
        String body = "<ul><li>" + Texts.pick(lang,
                "Every trip not paid with bonuses brings back " + Configs.CASHBACK_PERCENT + "% of its price.",
                "За каждую поездку, оплаченную не бонусами, возвращается " + Configs.CASHBACK_PERCENT + "% её стоимости.")
                + "</li><li>" + Texts.pick(lang, "Promo codes add bonuses once each: enter them in the app.",
                "Промокоды начисляют бонусы один раз: введите их в приложении.")
                + "</li><li>" + Texts.pick(lang, "Invite friends with your personal link.",
                "Приглашайте друзей по своей ссылке.") + "</li></ul>";
        return html(lang, Texts.pick(lang, "How to earn bonuses", "Как получить бонусы"), body);
    }

    private static String invite(Store s, String lang, String code) {
        Store.Passenger inviter = null;
        for (Store.Passenger p : s.passengers.values()) if (p.inviteCode.equals(code)) inviter = p;
        String who = inviter == null ? Texts.pick(lang, "A friend", "Друг")
                : (inviter.firstName.isEmpty() ? "+" + inviter.mobile.substring(0, 4) + "***" + inviter.mobile.substring(8)
                : inviter.firstName);
        return html(lang, Texts.pick(lang, "An invitation", "Приглашение"), "<p>" + esc(who) + Texts.pick(lang,
                " invites you to order taxis with bonuses for every trip.",
                " приглашает вас заказывать такси с бонусами за каждую поездку.") + "</p>");
    }

    static String html(String lang, String title, String body) {
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
