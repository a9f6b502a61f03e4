/*
 * Answers each broadcast by setting result code RESULT_OK with no data or extras, which an
 * ordered-broadcast sender reads back.
 */
package ru.rentenix.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		setResult(Activity.RESULT_OK, null, null);
	}

}
