/* Stand-in for MobileAppTracker: keeps the actions tracked through it and logs them; nothing is
   reported anywhere. */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private final String mAdvertiserId;
    private final List<String> mActions = new ArrayList<String>();

    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        mAdvertiserId = advertiserId;
    }

    public synchronized void trackAction(String eventName) {
        mActions.add(eventName);
        Log.d(TAG, mAdvertiserId + " action " + eventName);
    }

    /**
     * A copy of the actions tracked so far, oldest first.
     */
    public synchronized List<String> getTrackedActions() {
        return new ArrayList<String>(mActions);
    }
}
