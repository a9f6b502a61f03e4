package ru.rentenix.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import ru.rentenix.R;
import ru.rentenix.model.Address;
import ru.rentenix.model.AddressType;
import ru.rentenix.model.FavouriteAddress;

public class Utils {

    /**
     * Yellow marks a chosen (or completed) waypoint, gray an empty (or unfinished) one.
     */
    public enum WaypointColor {
        YELLOW, GRAY
    }

    /**
     * One letter per route point, in route order (at most four points), then the "+" that adds a
     * point. values()[i] is the letter of point i.
     */
    public enum WaypointLetter {
        A, B, C, D, PLUS
    }

    public enum WaypointSize {
        SMALL
    }

    /**
     * Small waypoint circles, indexed by [color][letter].
     */
    private static final int[][] SMALL_WAYPOINTS = {
            {R.drawable.waypoint_a_small_yellow, R.drawable.waypoint_b_small_yellow, R.drawable.waypoint_c_small_yellow,
                    R.drawable.waypoint_d_small_yellow, R.drawable.waypoint_plus_small_yellow},
            {R.drawable.waypoint_a_small_gray, R.drawable.waypoint_b_small_gray, R.drawable.waypoint_c_small_gray,
                    R.drawable.waypoint_d_small_gray, R.drawable.waypoint_plus_small_gray}
    };

    /**
     * A fix without an accuracy counts as this many metres off, so any fix that has one wins, but
     * it is still used when it is the only fix.
     */
    private static final float UNKNOWN_ACCURACY = 100000f;

    /**
     * The circle with the point's letter in the given size and color.
     */
    public static int getWaypointResourceId(WaypointLetter letter, WaypointSize size, WaypointColor color) {
        return SMALL_WAYPOINTS[color.ordinal()][letter.ordinal()];
    }

    /**
     * Label and detail line of an address as the address lists show them. A favourite is labelled
     * with its own title, an airport or a railway station with its title, another POI with its
     * title and its address as detail, and a plain address with its nice address (the short form
     * without city and street type when shortForm is set) and no detail. A null address gives
     * emptyLabel and no detail. Never returns null.
     */
    public static Pair<String, String> getAddressInfo(Address address, String emptyLabel, boolean shortForm) {
        if (address == null) {
            return new Pair<String, String>(emptyLabel, null);
        }
        if (address instanceof FavouriteAddress && !isEmpty(((FavouriteAddress) address).getFavouriteTitle())) {
            return new Pair<String, String>(((FavouriteAddress) address).getFavouriteTitle(), address.getNiceAddressTitle());
        }
        if (address.isAirAndTrain()) {
            return new Pair<String, String>(address.getTitle(), null);
        }
        if (address.isPOI()) {
            return new Pair<String, String>(address.getTitle(), address.getNiceAddress());
        }
        return new Pair<String, String>(shortForm ? address.getNiceAddressTitle() : address.getNiceAddress(), null);
    }

    /**
     * The icon of a POI type: a plane for airports, a train for railway stations and a pin for
     * everything else.
     */
    public static int getPoiResourceId(AddressType type) {
        if (type == AddressType.airport) {
            return R.drawable.plane;
        } else if (type == AddressType.railway) {
            return R.drawable.trane;
        }
        return R.drawable.pin;
    }

    /**
     * URL-encodes a query value or form field in UTF-8. Null gives an empty string.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform has UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The order time as the server takes it: ISO 8601 with the offset of the default time zone,
     * e.g. "2014-05-20T18:30:00+0400". The default zone is the current region's (Api sets it).
     */
    public static String formatDateTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(time));
    }

    /**
     * "18:30".
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Day and month name in the current language, e.g. "20 мая" or "20 May".
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date(time));
    }

    /**
     * The accuracy radius of a fix in metres: the lower, the better.
     */
    public static float getPrecision(Location location) {
        return location.hasAccuracy() ? location.getAccuracy() : UNKNOWN_ACCURACY;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True for a Russian mobile number: 11 digits starting with 7, such as the "+7 (xxx)
     * xxx-xx-xx" text the phone fields hold.
     */
    public static boolean isPhoneValid(String phone) {
        if (phone == null) {
            return false;
        }
        String digits = phone.replaceAll("\\D", "");
        return digits.length() == 11 && digits.startsWith("7");
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The count with the Russian plural form of the word: forms holds the forms for 1, for 2-4
     * and for 5-20 ("поездка", "поездки", "поездок"), so 1, 21 and 101 take the first, 2-4 and
     * 22-24 the second, 0, 5-20 and 25-30 the third. Gives e.g. "21 поездка".
     */
    public static String quantityText(int count, String[] forms) {
        int n = Math.abs(count) % 100;
        int form;
        if (n % 10 == 1 && n != 11) {
            form = 0;
        } else if (n % 10 >= 2 && n % 10 <= 4 && (n < 12 || n > 14)) {
            form = 1;
        } else {
            form = 2;
        }
        return count + " " + forms[form];
    }

    /**
     * A message with a single OK button that just closes it.
     */
    public static void showAlertDialog1Button(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Opens this app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    public static void startMarket(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
