/*
 * Builds named analytics events and sends them through the Capptain agent. Each event subclass
 * fixes its name in a private constructor, so its static with(...) factory is the only way to make
 * one. The factory writes its arguments into the protected extras Bundle. sendSessionEvent then
 * passes the name and that same Bundle to CapptainAgent for the given context. Events whose with()
 * takes no arguments are sent with an empty Bundle.
 */
package ru.rentenix.util;

import android.content.Context;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;

import ru.rentenix.model.Order;

/**
 * Analytics session events. Each event is made by its with(...) method, which puts the parameters
 * into the event's extras, and is sent by sendSessionEvent.
 */
public class CapptainTools {

    /**
     * Gets the agent from the context on each call and passes the event's own Bundle. Sending the
     * same event twice therefore sends whatever the Bundle holds at that moment.
     */
    public static void sendSessionEvent(Event event, Context context) {
        CapptainAgent.getInstance(context).sendSessionEvent(event.getName(), event.getExtras());
    }

    /**
     * An event name with its extras.
     */
    public static abstract class Event {
        /**
         * Set once by the subclass constructor and sent as the event name.
         */
        private final String name;
        /**
         * Each event starts with a new, empty Bundle; the with() factories and the EventAddress
         * constructor fill it before the event is handed out.
         */
        protected final Bundle extras = new Bundle();

        protected Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the live Bundle rather than a copy, so a caller who changes it also changes what
         * sendSessionEvent sends.
         */
        public Bundle getExtras() {
            return extras;
        }
    }

    public static class AddFavAddress extends Event {
        /**
         * Private, so code outside this class gets an event only through with(); the same holds
         * for every event class below.
         */
        private AddFavAddress() {
            super("add_fav_address");
        }

        public static AddFavAddress with() {
            return new AddFavAddress();
        }
    }

    public static class RemoveFavAddress extends Event {
        private RemoveFavAddress() {
            super("remove_fav_address");
        }

        public static RemoveFavAddress with() {
            return new RemoveFavAddress();
        }
    }

    public static class AppUpdate extends Event {
        private AppUpdate() {
            super("app_update");
        }

        /**
         * with(12, 13), for example, yields extras old_version=12 and new_version=13.
         */
        public static AppUpdate with(int oldVersionCode, int newVersionCode) {
            AppUpdate event = new AppUpdate();
            event.extras.putInt("old_version", oldVersionCode);
            event.extras.putInt("new_version", newVersionCode);
            return event;
        }
    }

    public static class AppstoreReview extends Event {
        private AppstoreReview() {
            super("appstore_review");
        }

        public static AppstoreReview with() {
            return new AppstoreReview();
        }
    }

    public static class CarClasses extends Event {
        private CarClasses() {
            super("car_classes");
        }

        /**
         * checked records whether the car class was switched on (true) or off (false) by this
         * change.
         */
        public static CarClasses with(int carClassId, boolean checked) {
            CarClasses event = new CarClasses();
            event.extras.putInt("car_class", carClassId);
            event.extras.putBoolean("checked", checked);
            return event;
        }
    }

    public static class ChangeLanguage extends Event {
        private ChangeLanguage() {
            super("change_language");
        }

        public static ChangeLanguage with(String oldLanguage, String newLanguage) {
            ChangeLanguage event = new ChangeLanguage();
            event.extras.putString("old_language", oldLanguage);
            event.extras.putString("new_language", newLanguage);
            return event;
        }
    }

    public static class ClearTripHistory extends Event {
        private ClearTripHistory() {
            super("clear_trip_history");
        }

        public static ClearTripHistory with() {
            return new ClearTripHistory();
        }
    }

    public static class OrderCancel extends Event {
        private OrderCancel() {
            super("order_cancel");
        }

        /**
         * Only whether a comment was given is recorded under "comment", never its text; reason
         * holds the cancel reason's id as passed in.
         */
        public static OrderCancel with(String reasonId, boolean hasComment) {
            OrderCancel event = new OrderCancel();
            event.extras.putString("reason", reasonId);
            event.extras.putBoolean("comment", hasComment);
            return event;
        }
    }

    /**
     * An order being sent: how many points, whether it is urgent or paid with bonuses, and the
     * car classes asked for.
     */
    public static class OrderEvent extends Event {
        private OrderEvent() {
            super("order");
        }

        public static OrderEvent with(Order order) {
            OrderEvent event = new OrderEvent();
            // Counts the order's waypoint list at the moment the event is built; a null list makes
            // this line throw NullPointerException.
            event.extras.putInt("waypoints", order.getWaypoint_addresses().size());
            event.extras.putBoolean("urgent", order.getUrgent());
            event.extras.putBoolean("bonuses", order.getClearing());
            // The order's car class list is put into the Bundle as it is.
            event.extras.putIntegerArrayList("car_classes", order.getCar_classes());
            return event;
        }
    }

    public static class OrderRepeat extends Event {
        private OrderRepeat() {
            super("order_repeat");
        }

        /**
         * OrderReturn below uses the same two keys, so the two differ only in the event name; when
         * is passed through unchanged.
         */
        public static OrderRepeat with(long when, boolean completed) {
            OrderRepeat event = new OrderRepeat();
            event.extras.putLong("when", when);
            event.extras.putBoolean("completed", completed);
            return event;
        }
    }

    public static class OrderReturn extends Event {
        private OrderReturn() {
            super("order_return");
        }

        public static OrderReturn with(long when, boolean completed) {
            OrderReturn event = new OrderReturn();
            event.extras.putLong("when", when);
            event.extras.putBoolean("completed", completed);
            return event;
        }
    }

    /**
     * field is the profile field changed: "firstname", "lastname", "email" or "phone".
     */
    public static class ProfileUpdate extends Event {
        private ProfileUpdate() {
            super("profile_update");
        }

        /**
         * Only the field name is recorded, not the new value.
         */
        public static ProfileUpdate with(String field) {
            ProfileUpdate event = new ProfileUpdate();
            event.extras.putString("field", field);
            return event;
        }
    }

    public static class SupportSend extends Event {
        private SupportSend() {
            super("support_send");
        }

        public static SupportSend with() {
            return new SupportSend();
        }
    }

    /**
     * option is the extra's type name ("conditioner", "smoke", ...) and value its new state.
     */
    public static class TariffOption extends Event {
        private TariffOption() {
            super("tariff_option");
        }

        public static TariffOption with(String option, boolean value) {
            TariffOption event = new TariffOption();
            event.extras.putString("option", option);
            event.extras.putBoolean("value", value);
            return event;
        }
    }

    /**
     * rating is the review rating scaled to 0..20.
     */
    public static class TripReview extends Event {
        private TripReview() {
            super("trip_review");
        }

        /**
         * text_empty is true when the review had no text; rating goes in exactly as the caller
         * scaled it.
         */
        public static TripReview with(boolean textEmpty, int rating) {
            TripReview event = new TripReview();
            event.extras.putBoolean("text_empty", textEmpty);
            event.extras.putInt("rating", rating);
            return event;
        }
    }

    /**
     * A route point filled in without the user picking it; method tells how.
     */
    public static abstract class EventAddress extends Event {

        public enum Method {
            auto_repeat, auto_return
        }

        protected EventAddress(String name, Method method) {
            super(name);
            // The constant's spelling becomes the value, e.g. "auto_repeat", so renaming a Method
            // constant changes what is sent.
            extras.putString("method", method.name());
        }
    }

    /**
     * Carries the same "method" extra as ToAddress; only the event name differs.
     */
    public static class FromAddress extends EventAddress {
        private FromAddress(Method method) {
            super("from_address", method);
        }

        /**
         * The method argument must not be null, because the EventAddress constructor calls name()
         * on it.
         */
        public static FromAddress with(Method method) {
            return new FromAddress(method);
        }
    }

    public static class ToAddress extends EventAddress {
        private ToAddress(Method method) {
            super("to_address", method);
        }

        public static ToAddress with(Method method) {
            return new ToAddress(method);
        }
    }
}
