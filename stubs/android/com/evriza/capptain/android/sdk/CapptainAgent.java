/* Stand-in for the Capptain SDK's CapptainAgent: keeps what the app reports (activities, jobs,
   events, errors, app info) in a small in-memory log and writes it to logcat; sends nothing. */
package com.evriza.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evriza.capptain.CapptainConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CapptainAgent {

    private static final String TAG = "CapptainAgent";
    /** Older entries are dropped beyond this many. */
    private static final int MAX_LOG_SIZE = 500;

    /**
     * One report: its kind ("activity", "endActivity", "job", "endJob", "event", "sessionEvent",
     * "error", "appInfo", "configure"), its name and a copy of its extras (may be null).
     */
    public static final class Entry {
        public final String kind;
        public final String name;
        public final Bundle extras;

        Entry(String kind, String name, Bundle extras) {
            this.kind = kind;
            this.name = name;
            this.extras = extras;
        }

        @Override
        public String toString() {
            return kind + " " + name + (extras != null ? " " + extras : "");
        }
    }

    private static CapptainAgent sInstance;

    private final List<Entry> mLog = new ArrayList<Entry>();
    private String mCurrentActivity;

    private CapptainAgent() {
    }

    public static synchronized CapptainAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CapptainAgent();
        }
        return sInstance;
    }

    public synchronized void configure(CapptainConfiguration configuration) {
        record("configure", configuration.getAppId(), null);
    }

    public synchronized void startActivity(Activity activity, String activityName, Bundle extras) {
        mCurrentActivity = activityName;
        record("activity", activityName, extras);
    }

    public synchronized void endActivity() {
        record("endActivity", mCurrentActivity, null);
        mCurrentActivity = null;
    }

    public synchronized void startJob(String name, Bundle extras) {
        record("job", name, extras);
    }

    public synchronized void endJob(String name) {
        record("endJob", name, null);
    }

    public synchronized void sendEvent(String name, Bundle extras) {
        record("event", name, extras);
    }

    public synchronized void sendSessionEvent(String name, Bundle extras) {
        record("sessionEvent", name, extras);
    }

    public synchronized void sendError(String name, Bundle extras) {
        record("error", name, extras);
    }

    public synchronized void sendAppInfo(Bundle appInfo) {
        record("appInfo", null, appInfo);
    }

    /**
     * A copy of the log, oldest first.
     */
    public synchronized List<Entry> getLog() {
        return new ArrayList<Entry>(mLog);
    }

    private void record(String kind, String name, Bundle extras) {
        Entry entry = new Entry(kind, name, extras != null ? new Bundle(extras) : null);
        if (mLog.size() >= MAX_LOG_SIZE) {
            mLog.remove(0);
        }
        mLog.add(entry);
        Log.d(TAG, entry.toString());
    }
}
