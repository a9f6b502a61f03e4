/* Stand-in for Google Analytics v2's Tracker: keeps the events sent through it and logs them;
   nothing leaves the device. */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    /** One event as it was sent. */
    public static final class Event {
        public final String category;
        public final String action;
        public final String label;
        public final Long value;

        Event(String category, String action, String label, Long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return category + "/" + action + "/" + label + "/" + value;
        }
    }

    private final String mTrackingId;
    private final List<Event> mEvents = new ArrayList<Event>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void sendEvent(String category, String action, String label, Long value) {
        Event event = new Event(category, action, label, value);
        mEvents.add(event);
        Log.d("Tracker", mTrackingId + " event " + event);
    }

    /**
     * A copy of the events sent so far, oldest first.
     */
    public synchronized List<Event> getSentEvents() {
        return new ArrayList<Event>(mEvents);
    }
}
