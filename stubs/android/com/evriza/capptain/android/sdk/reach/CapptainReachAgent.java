/* Stand-in for the Capptain SDK's CapptainReachAgent: keeps the notifiers by category and hands
   Reach content to the right one to show it in an activity. No content is fetched from a server;
   it comes in through notifyInApp. */
package com.evriza.capptain.android.sdk.reach;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CapptainReachAgent {

    private static CapptainReachAgent sInstance;

    private final Map<String, CapptainNotifier> mNotifiers = new HashMap<String, CapptainNotifier>();

    public static synchronized CapptainReachAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CapptainReachAgent();
        }
        return sInstance;
    }

    /**
     * Content of these categories goes to notifier from now on.
     */
    public synchronized void registerNotifier(CapptainNotifier notifier, String... categories) {
        for (String category : categories) {
            mNotifiers.put(category, notifier);
        }
    }

    /**
     * Shows content in the activity through the notifier registered for its category (the
     * default notifier when none is).
     *
     * @return whether the notifier showed it.
     */
    public boolean notifyInApp(Activity activity, CapptainReachInteractiveContent content) {
        CapptainNotifier notifier;
        synchronized (this) {
            notifier = mNotifiers.get(content.getCategory());
        }
        if (notifier == null) {
            notifier = new CapptainDefaultNotifier(activity.getApplicationContext());
        }
        return notifier.showInApp(activity, content);
    }
}
