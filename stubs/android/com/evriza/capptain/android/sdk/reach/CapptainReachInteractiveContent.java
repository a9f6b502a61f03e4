/* Stand-in for the Capptain SDK's CapptainReachInteractiveContent: one Reach message (category,
   title, message, image, icon and close flags) and what the user did with it. */
package com.evriza.capptain.android.sdk.reach;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class CapptainReachInteractiveContent {

    private static final String TAG = "CapptainReach";

    private final String mCategory;
    private final String mTitle;
    private final String mMessage;
    private Bitmap mImage;
    private boolean mHasIcon;
    private boolean mCloseable = true;
    private boolean mDisplayed;
    private boolean mActioned;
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

    public Bitmap getNotificationImage() {
        return mImage;
    }

    public void setNotificationImage(Bitmap image) {
        mImage = image;
    }

    public boolean hasNotificationIcon() {
        return mHasIcon;
    }

    public void setNotificationIcon(boolean hasIcon) {
        mHasIcon = hasIcon;
    }

    public boolean isNotificationCloseable() {
        return mCloseable;
    }

    public void setNotificationCloseable(boolean closeable) {
        mCloseable = closeable;
    }

    /** Called by a notifier once the notification is on screen. */
    public synchronized void displayNotification(Context context) {
        mDisplayed = true;
        Log.d(TAG, "Displayed: " + this);
    }

    /** The user acted on the notification (tapped it). */
    public synchronized void actionNotification(Context context, boolean launchAction) {
        mActioned = true;
        Log.d(TAG, "Action (launch=" + launchAction + "): " + this);
    }

    /** The user closed the notification without acting on it. */
    public synchronized void exitNotification(Context context) {
        mExited = true;
        Log.d(TAG, "Exit: " + this);
    }

    public synchronized boolean isDisplayed() {
        return mDisplayed;
    }

    public synchronized boolean isActioned() {
        return mActioned;
    }

    public synchronized boolean isExited() {
        return mExited;
    }

    @Override
    public String toString() {
        return "[" + mCategory + "] " + mTitle + ": " + mMessage;
    }
}
