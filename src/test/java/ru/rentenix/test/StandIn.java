package ru.rentenix.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import ru.rentenix.RentenixGCMReceiver;
import ru.rentenix.screen.BaseScreen;
import ru.rentenix.screen.OrderScreen;
import ru.rentenix.server.Api;
import ru.rentenix.service.PushService;
import ru.rentenix.standin.Backend;
import ru.rentenix.storage.ObjectStorage;
import ru.rentenix.storage.Preferences;
import ru.rentenix.util.AddressContainer;

/**
 * Test harness: the backend stand-in (stubs/backend) and the main looper. Robolectric runs the
 * looper paused while the app's requests run on real background threads against the stand-in, so
 * a test drives the looper until what it waits for has happened.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Starts the backend stand-in (once per JVM) and clears everything it holds, and drops the
     * app's singletons, which Robolectric keeps from one test to the next. Call it before each
     * test, before the app starts.
     */
    public static void fresh() {
        Backend.start();
        Backend.reset();
        restart();
    }

    /**
     * Drops the app's singletons as the end of its process would, keeping its files and
     * preferences and the backend's state: the next launch starts the app anew.
     */
    public static void restart() {
        Api.getInstance().stopUpdateActiveOrders();
        clear(Api.class, "instance", "currentOrder", "demoOrder", "orderUpdateListeners", "orderAllUpdateListeners");
        clear(Preferences.class, "instance");
        clear(ObjectStorage.class, "instance");
        clear(AddressContainer.class, "instance");
        clear(BaseScreen.class, "addressContainer", "addressForEdit");
        clear(OrderScreen.class, "IS_SHOW_AUTOUPDATE_DIALOG", "mobileAppTracker", "isReviewDialogChecked");
        clear(RentenixGCMReceiver.class, "bonusesAlert");
        clear(PushService.class, "registering");
    }

    /**
     * A passenger the backend knows, signed in on this device as the SMS confirmation leaves the
     * app (token and phone stored). Call after fresh(), before the app starts.
     */
    public static void registered(String phone) {
        Preferences.getInstance().setApiToken(Backend.register(phone));
        Preferences.getInstance().setPassengerPhone(phone);
    }

    /** Sets static fields back to null or false; static collections are emptied. */
    private static void clear(Class<?> owner, String... names) {
        try {
            for (String name : names) {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                if (Collection.class.isAssignableFrom(field.getType())) {
                    ((Collection<?>) field.get(null)).clear();
                } else {
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, letting the looper's clock follow real time,
     * and fails after timeoutMillis of real time.
     */
    public static void runUntil(String what, Callable<Boolean> condition, long timeoutMillis) {
        if (!drive(condition, timeoutMillis)) throw new AssertionError("Timed out waiting for " + what);
    }

    /** Runs the main looper for millis of real time, its clock following. */
    public static void runFor(long millis) {
        drive(null, millis);
    }

    /** True once the condition (null: none) holds, false when the time is up. */
    private static boolean drive(Callable<Boolean> condition, long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long last = start;
        try {
            while (true) {
                long now = System.currentTimeMillis();
                looper.idleFor(now - last, TimeUnit.MILLISECONDS);
                last = now;
                if (condition != null && Boolean.TRUE.equals(condition.call())) return true;
                if (now - start >= millis) return false;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError("Failed while running the main looper", e);
        }
    }
}
