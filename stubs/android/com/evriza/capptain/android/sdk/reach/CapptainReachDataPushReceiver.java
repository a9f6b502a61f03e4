/* Stand-in for the Capptain SDK's CapptainReachDataPushReceiver: receives Reach data pushes and
   logs them. */
package com.evriza.capptain.android.sdk.reach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CapptainReachDataPushReceiver extends BroadcastReceiver {

    private static final String TAG = "CapptainReach";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Data push: " + intent.getAction() + " " + intent.getExtras());
    }
}
