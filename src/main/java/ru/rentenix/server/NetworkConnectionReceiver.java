/*
 * Reacts to connectivity broadcasts: a null intent or one flagged EXTRA_NO_CONNECTIVITY stops the
 * active-order updates, while any other intent registers with PushService.GCMRegister, restarts
 * those updates and reloads the global config.
 */
package ru.rentenix.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ru.rentenix.service.PushService;

public class NetworkConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			Api.getInstance().stopUpdateActiveOrders();
		} else {
			PushService.GCMRegister(context);
			Api.getInstance().startUpdateActiveOrders();
			Api.getInstance().loadGlobalConfig(true);
		}
	}
}
