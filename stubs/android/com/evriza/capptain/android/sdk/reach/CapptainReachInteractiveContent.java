/* Stand-in for the Capptain SDK's CapptainReachInteractiveContent: one Reach message (category,
   title and message; closeable, without icon or image) and whether the user closed it. */
package com.evriza.capptain.android.sdk.reach;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class CapptainReachInteractiveContent {

    private static final String TAG = "CapptainReach";

    private final String mCategory;
    private final String mTitle;
    private final String mMessage;
    private boolean mExited;

    /**
     * @param category the notifier category (as passed to registerNotifier), or null for the
     *                 default notifier.
     */
    public CapptainReachInteractiveContent(String category, String title, String message) {
        mCategory = category;
        mTitle = title;
        mMessage = message;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getNotificationTitle() {
        return mTitle;
    }

    public String getNotificationMessage() {
        return mMessage;
    }

    /** Messages here carry no image. */
    public Bitmap getNotificationImage() {
        return null;
    }

    public boolean hasNotificationIcon() {
        return false;
    }

    public boolean isNotificationCloseable() {
        return true;
    }

    /** Called by a notifier once the notification is on screen. */
    public synchronized void displayNotification(Context context) {
        Log.d(TAG, "Displayed: " + this);
    }

    /** The user acted on the notification (tapped it). */
    public synchronized void actionNotification(Context context, boolean launchAction) {
        Log.d(TAG, "Action (launch=" + launchAction + "): " + this);
    }

    /** The user closed the notification without acting on it. */
    public synchronized void exitNotification(Context context) {
        mExited = true;
        Log.d(TAG, "Exit: " + this);
    }

    public synchronized boolean isExited() {
        return mExited;
    }

    @Override
    public String toString() {
        return "[" + mCategory + "] " + mTitle + ": " + mMessage;
    }
}
