/*
 * Holds the user's settings: the sound and SMS notification switches, the interface language,
 * clearing trip history on the server and opening the app store page. Each switch is set from the
 * Preferences singleton and written back through it. Choosing a language goes through a context
 * menu into changeLocale, which updates the app's locale and the Api, then restarts this screen.
 * Clearing history asks for confirmation and calls api.deleteOrdersHistory with this screen as
 * listener. On success it also drops the local orders.
 */
package ru.rentenix.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.storage.Preferences;
import ru.rentenix.util.CapptainTools;
import ru.rentenix.util.Utils;
import ru.rentenix.view.CustomSwitch;

public class SettingsScreen extends BaseScreen implements View.OnClickListener, ResponseListener {
	
	protected CustomSwitch soundNotificationsButton;
	protected CustomSwitch smsNotificationsButton;
	protected LinearLayout languageInterface;
	protected LinearLayout clearTripsHistory;
	protected LinearLayout reportGoogle;
	protected TextView languageText;
	protected TextView buildNumber;
	
	public static final String TAG = SettingsScreen.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		initializeViews();
	}
	
	@Override
	protected int getScreenTitle() {
		return R.string.settings;
	}

	@Override
	protected void initializeViews() {
		soundNotificationsButton = (CustomSwitch) findViewById(R.id.switchSoundButton);
		// The switches start from the stored preferences rather than from the layout defaults.
		soundNotificationsButton.setChecked(Preferences.getInstance().isSoundNotifications());
		smsNotificationsButton = (CustomSwitch) findViewById(R.id.switchSmsButton);
		smsNotificationsButton.setChecked(Preferences.getInstance().isSmsNotifications());
		
		clearTripsHistory = (LinearLayout) findViewById(R.id.clear_trips_history);
		clearTripsHistory.setOnClickListener(this);
        
		reportGoogle = (LinearLayout) findViewById(R.id.comment_google);
		reportGoogle.setOnClickListener(this);
        
        buildNumber = (TextView) findViewById(R.id.biuld_number);
        languageInterface = (LinearLayout) findViewById(R.id.language_interface);
        languageInterface.setOnClickListener(this);
        languageText = (TextView) findViewById(R.id.lang_interface_text);
        
        // Only Russian and English codes are mapped, with or without a region part; any other
        // stored value leaves the layout's text in place.
        String lang = Preferences.getInstance().getCurrentLanguage();
        
        if (lang.equals("ru_RU") || lang.equals("ru")){
        	languageText.setText(getResources().getString(R.string.russian));
        } else if (lang.equals("en_US") || lang.equals("en")){
        	languageText.setText(getResources().getString(R.string.english));
        }
        try {
 			// Builds "renteNix v<versionName> (<versionCode>)". If the lookup fails, the label keeps
 			// its layout text.
 			buildNumber.setText("renteNix v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")");
 		} catch (PackageManager.NameNotFoundException e) {
 			e.printStackTrace();
 		}
	}
	
	/**
	 * Flips the stored preference first and then sets the switch from it, so the switch shows what
	 * was actually saved.
	 */
	public void toggleNotifications(View v) {
		switch(v.getId()) {
		case R.id.switchSoundButton:
			Preferences.getInstance().switchSoundNotifications();
			soundNotificationsButton.setChecked(Preferences.getInstance().isSoundNotifications());
			break;
		case R.id.switchSmsButton:
			Preferences.getInstance().switchSmsNotifications();
			smsNotificationsButton.setChecked(Preferences.getInstance().isSmsNotifications());
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.language_interface:
			// Registering just for this call lets openContextMenu show the language menu on a
			// plain tap. Unregistering right after keeps a long press from opening it.
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
			// The language-choice tracking started here is stopped in onContextItemSelected.
			startCapptainActivity(getResources().getString(R.string.form_choice_language));
			break;
		case R.id.clear_trips_history:
			if (!RentenixApplication.getInstance().isConnectionAvailable()) {
				showDialog(R.string.no_interner_connection_title, R.string.no_interner_connection_descr);
			} else {
				// Nothing is deleted until the user confirms in the two-button dialog.
				showAlertDialog2Buttons(getString(R.string.realy_delete_trip_history),
	                    new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    api.deleteOrdersHistory(SettingsScreen.this);
	                    CapptainTools.sendSessionEvent(CapptainTools.ClearTripHistory.with(), SettingsScreen.this);
	                    showProgressDialog("", getResources().getString(R.string.deleting_trips_history));
	                }
				});
			}
            break;
		case R.id.comment_google:
			Utils.startMarket(this);
		    CapptainTools.sendSessionEvent(CapptainTools.AppstoreReview.with(), this);
		    break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.choosing_language));
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.interface_language_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// Tracking stops for every menu item, including items passed on to the superclass.
		this.stopCapptainActivity(getResources().getString(R.string.form_choice_language));
		switch(item.getItemId()) {
		case R.id.russian_lng:
			changeLocale("ru");
			break;
		case R.id.english_lng:
			changeLocale("en");
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		
		
		
		return result;
	}

	private void changeLocale(String lang) {
		String oldLang = Preferences.getInstance().getCurrentLanguage();
		// Choosing the language already in use does nothing and keeps the screen open.
		if (!oldLang.equals(lang)) {
			CapptainTools.sendSessionEvent(CapptainTools.ChangeLanguage.with(oldLang, lang), this);
			
		    Locale locale = new Locale(lang);
		    // Both the JVM default and the application resources get the new locale, so strings
		    // loaded afterwards use it.
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
		    // The Api is told of the change as well: it drops its user agent and stores the new
		    // code, such as "ru".
		    api.clearUserAgent();
		    api.setCurrentLanguage(lang);
		    
		    Intent intent = new Intent();
		    // RESULT_OK is set only on this path, where the language actually changed.
		    setResult(RESULT_OK, intent);
		    
		    // restart the screen so the new locale is applied
		    Intent restart = getIntent();
		    // The restarted copy reuses this screen's intent and builds its texts under the new
		    // locale.
		    finish();
		    startActivity(restart);
		}
	}

	@Override
	public void onResponseSuccess(Response response) {
		super.onResponseSuccess(response);
        // Runs only after the server confirms the history deletion, so local orders are cleared
        // only on success.
        api.clearOrders(false);
	}

	@Override
	public void onResponseError(Response response) {
		super.onResponseError(response);
    	if (isActive()) {
    		showDialog(getString(R.string.error), response.getErrorMessage());
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startCapptainActivity(getResources().getString(R.string.form_settings));
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCapptainActivity(getResources().getString(R.string.form_settings));
	}
}
