/* Stand-in for the Capptain SDK's CapptainMessageReceiver: takes a Capptain push broadcast and
   hands its "title", "description" and "data" extras to onPushMessageReceived. */
package com.evriza.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class CapptainMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "CapptainMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        onPushMessageReceived(context, intent.getStringExtra("title"),
                intent.getStringExtra("description"), intent.getStringExtra("data"));
    }

    /**
     * Default handling: the message is logged.
     */
    protected void onPushMessageReceived(Context context, String title, String description, String data) {
        Log.d(TAG, "Push message: title=" + title + ", description=" + description + ", data=" + data);
    }
}
