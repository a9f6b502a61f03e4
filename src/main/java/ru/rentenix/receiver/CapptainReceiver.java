/*
 * Overrides the push-message callback but only calls the superclass, so pushes are handled exactly
 * as in CapptainMessageReceiver.
 */
package ru.rentenix.receiver;

import android.content.Context;

import com.evriza.capptain.android.sdk.CapptainMessageReceiver;

public class CapptainReceiver extends CapptainMessageReceiver {
	@Override
	protected void onPushMessageReceived(Context context, String title, String description, String data) {
		super.onPushMessageReceived(context, title, description, data);

	}
}
