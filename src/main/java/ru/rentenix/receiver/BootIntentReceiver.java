/*
 * Reacts to any broadcast it gets without checking the action: logs at error level, starts
 * LocationService, then sends a boot completed event through CapptainAgent.
 */
package ru.rentenix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evriza.capptain.android.sdk.CapptainAgent;

import ru.rentenix.service.LocationService;

public class BootIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("renteNix BOOTSERVICE", "BOOT_COMPLETED is occured");
		context.startService(new Intent(context, LocationService.class));
		CapptainAgent.getInstance(context).sendEvent("boot completed", null);
	}
}
