/*
 * Builds a Passenger from a single object with "pk" and "fields", and forms its invite link from
 * the host held by Api. Collection parsing does nothing, so parse with collection set true leaves
 * ok and result as they were.
 */
package ru.rentenix.parser;

import java.util.List;

import org.json.JSONObject;

import ru.rentenix.model.Passenger;
import ru.rentenix.server.Api;

public class PassengerParser extends Parser {
    @Override
    public void parseCollection(JSONObject o) {

    }

    @Override
    public void parseObject(JSONObject o, boolean doAdd) {
        // A null object throws at o.has, and the catch sets ok false. result is still replaced by
        // this empty Passenger.
        Passenger passenger = new Passenger();
        try {
            if (o.has("pk")) {
                passenger.setId(o.optLong("pk"));
            }
            if (o.has("fields")) {
                JSONObject fields = o.getJSONObject("fields");
                passenger.setUsername(fields.optString("username"));
                passenger.setCreditcardId(fields.optString("creditcard_id"));
                passenger.setFirstname(fields.optString("first_name"));
                passenger.setLastname(fields.optString("last_name"));
                passenger.setEmail(fields.optString("email"));
                // getBoolean is strict, unlike the opt reads. A missing or non-boolean
                // is_superuser throws, ok ends false, and the fields after it stay unset.
                passenger.setSuperuser(fields.getBoolean("is_superuser"));
                passenger.setActive(fields.optBoolean("is_active"));
                passenger.setStaff(fields.optBoolean("is_staff"));
                passenger.setBlocked(fields.optBoolean("is_blocked"));
                passenger.setDeviceId(fields.optString("device_id"));

                passenger.setBonusAmount(fields.optInt("bonus_amount"));
                passenger.setBonusHold(fields.optInt("bonus_hold"));
                passenger.setTripsAmount(fields.optInt("trips_amount"));
                passenger.setTripsDistance(fields.optInt("trips_distance"));
                passenger.setTripsDuration(fields.optInt("trips_duration"));
                passenger.setTripsPrice(fields.optInt("trips_price"));
                passenger.setDateJoined(fields.optString("date_joined"));
                passenger.setLastLogin(fields.optString("last_login"));
                passenger.setApiToken(fields.optString("api_token"));
                passenger.setInviter(fields.optString("inviter"));
                passenger.setUnread(fields.optInt("unread"));

                // The host's last character is dropped before invite_url is appended, so host "h/"
                // and invite_url "/x" give "h/x".
                passenger.setInviteUrl(Api.getInstance().getHost().substring(0, Api.getInstance().getHost().length() - 1)
                        + fields.optString("invite_url"));

                // ok is set true only here. Without "fields" it keeps its earlier value while
                // result still changes.
                setOk(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setOk(false);
        }


        if (doAdd) {
            if (result != null && result instanceof List) {
                List<Passenger> passengers = (List<Passenger>)result;
                passengers.add(passenger);
            }
        } else {
            setResult(passenger);
        }
    }
}
