/* Stand-in for the Capptain SDK's ResourcesUtils: finds the app's resources by name. */
package com.evriza.capptain.utils;

import android.content.Context;
import android.view.View;

public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /**
     * The id of the app's drawable with that name, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The view under rootView (or rootView itself) whose id has that name, or null.
     */
    public static View getView(View rootView, String idName) {
        Context context = rootView.getContext();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id != 0 ? rootView.findViewById(id) : null;
    }
}
