package ru.rentenix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

import ru.rentenix.server.Api;

/**
 * Receiver for changes of the system time settings. Sets the default time zone to the time zone of the current
 * region, if there is one.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Any failure, such as a region without fields, is ignored and leaves the default time
		// zone unchanged.
		try {
			final Api api = Api.getInstance();
			// With no current region, the existing default is set again, which changes nothing.
			TimeZone.setDefault(api.getCurrentRegion() != null ? api.getCurrentRegion().getFields().getTimeZone() : TimeZone.getDefault());
		} catch (final Exception e) {
			// ignored
		}
	}

}
