/* Stand-in for the Capptain SDK's CapptainUtils: reads the application's manifest meta-data. */
package com.evriza.capptain.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class CapptainUtils {

    private CapptainUtils() {
    }

    /**
     * The application's meta-data; an empty Bundle when it has none, never null.
     */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; fall through to an empty Bundle.
        }
        return new Bundle();
    }
}
