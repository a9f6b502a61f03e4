/*
 * Starts the location service and push registration, then runs Api initialization off the main
 * thread through InitializeTask. StartScreen launches this screen for a result and moves on only
 * when it returns RESULT_OK.
 */
package ru.rentenix.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.server.Api;
import ru.rentenix.service.LocationService;
import ru.rentenix.service.PushService;

/**
 * Initializes the Api in the background, then finishes with RESULT_OK. A failure shows an error
 * dialog instead, which closes the screen without RESULT_OK.
 */
public class SplashScreen extends BaseScreen {

	/**
	 * Guards push registration and the initialization task so that one instance starts them only
	 * once.
	 */
	protected boolean started;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		if (getSupportActionBar()!=null){
			getSupportActionBar().hide();
		}
		
		// The location service is started on every onCreate, outside the started guard.
		startService(new Intent(this,LocationService.class));
		
		if (!started) {
			started = true;
			PushService.GCMRegister(this);
			new InitializeTask().execute();
		}
	}

	@Override
	void initializeViews() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_splash));
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_splash));
	}

	protected void showConnectionErrorDialog() {
    	// The message tells a server failure from a missing connection by checking connectivity
    	// when the dialog is built.
    	new AlertDialog.Builder(this)
		.setMessage(
			RentenixApplication.getInstance().isConnectionAvailable() ? R.string.server_connection_error_title : R.string.no_interner_connection_title		)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	
	class InitializeTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// isInitialized decides success, so an initialize call that returns without error
				// can still count as failure. Any exception also yields false.
				Api.getInstance().initialize();
				return Api.getInstance().isInitialized();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				// The dialog closes the screen; the start screen then sees the failure.
				showConnectionErrorDialog();
				// RESULT_CANCELED is set while the dialog is still open, so it is already in place
				// when the dialog closes the screen.
				setResult(Activity.RESULT_CANCELED);
			}
		}
	}
}
