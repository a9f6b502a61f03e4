/*
 * Shows a push message as a dialog built from the action, body and url extras, with the action
 * text as the positive button label. The positive button, the cancel button and dismissing the
 * dialog each call finish().
 */
package ru.rentenix.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class ActionPushActivity extends Activity {
	public static final String KEY_ACTION = "action";
	public static final String KEY_BODY = "body";
	public static final String KEY_URL = "url";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		// All three keys must be present; if any is missing the activity finishes at once without
		// showing anything.
		if (extras != null && extras.containsKey(KEY_ACTION) && extras.containsKey(KEY_BODY) && extras.containsKey(KEY_URL)) {
			final String action = extras.getString(KEY_ACTION);
			final String body = extras.getString(KEY_BODY);
			final String url = extras.getString(KEY_URL);

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(body)
					.setPositiveButton(action, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens WebViewScreen with the url under the url extra key, then
							// finishes so back navigation skips this activity.
							final Intent webIntent = new Intent(ActionPushActivity.this, WebViewScreen.class);
							webIntent.putExtra("url", url);
							startActivity(webIntent);
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			builder.show();
		} else {
			finish();
		}
	}
}
