/* Stand-in for Crashlytics: crash reporting is not done; the calls are only logged. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.d(TAG, "start " + context.getPackageName());
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name " + name);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email " + email);
    }
}
