/*
 * Stands in for the device's Google Cloud Messaging service: it delivers a push that the backend
 * stand-in would send (Backend.pushesFor/takePushes: the data as GCM extras) to the app as the
 * com.google.android.c2dm.intent.RECEIVE broadcast, as the device does when the push arrives.
 */
package ru.rentenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public final class Gcm {

    /** The action of a GCM message broadcast. */
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Gcm() {
    }

    /** Delivers each push in turn. */
    public static void deliver(List<Map<String, String>> pushes) {
        for (Map<String, String> push : pushes) {
            deliver(push);
        }
    }

    /**
     * Delivers one push: an ordered broadcast to the app's package, its data as string extras and
     * message_type "gcm" (a downstream message). Runs the main looper until the receivers have had it.
     */
    public static void deliver(Map<String, String> push) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(RECEIVE).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        intent.putExtra("message_type", "gcm");
        for (Map.Entry<String, String> e : push.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // Only an app holding its own C2D_MESSAGE permission may get its messages.
        app.sendOrderedBroadcast(intent, app.getPackageName() + ".permission.C2D_MESSAGE");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
