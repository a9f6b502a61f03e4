/* Stand-in for the Capptain SDK's CapptainNotifier: shows Reach content of its categories inside
   an activity. */
package com.evriza.capptain.android.sdk.reach;

import android.app.Activity;

public interface CapptainNotifier {

    /** Id of the overlay view that holds the in-app area, or null for none. */
    Integer getOverlayViewId(String category);

    /** Id of the in-app notification area inside the overlay, or null for none. */
    Integer getInAppAreaId(String category);

    /**
     * Shows the content's in-app notification in the activity.
     *
     * @return whether it was shown.
     */
    boolean showInApp(Activity activity, CapptainReachInteractiveContent content);
}
