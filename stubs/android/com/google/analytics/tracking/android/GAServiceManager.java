/* Stand-in for Google Analytics v2's GAServiceManager: remembers the dispatch period; nothing is
   dispatched. */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

    private static GAServiceManager sInstance;

    private int mDispatchPeriod;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    /**
     * @param dispatchPeriodInSeconds how often pending hits would be sent.
     */
    public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
        Log.d("GAServiceManager", "dispatch period " + mDispatchPeriod + " s");
    }
}
