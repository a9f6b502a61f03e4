/*
 * Sets RESULT_OK with no data for the ordered-broadcast sender, then records a push received event
 * through CapptainAgent.
 */
package ru.rentenix.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evriza.capptain.android.sdk.CapptainAgent;

public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		setResult(Activity.RESULT_OK, null, null);
		CapptainAgent.getInstance(context).sendEvent("push received", null);
	}
}
