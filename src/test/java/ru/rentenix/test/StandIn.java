package ru.rentenix.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import ru.rentenix.standin.Backend;

/**
 * Test harness: the backend stand-in (stubs/backend) and the main looper. Robolectric runs the
 * looper paused while the app's requests run on real background threads against the stand-in, so
 * a test drives the looper until what it waits for has happened.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Starts the backend stand-in (once per JVM) and clears everything it holds. Call it before
     * each test, before the app starts.
     */
    public static void fresh() {
        Backend.start();
        Backend.reset();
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
