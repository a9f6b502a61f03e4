/*
 * Keeps the app's settings in a single SharedPreferences file named after the package, with typed
 * getters and setters for passenger details, the API token, social-login tokens, notifications,
 * update timestamps, region, language and server choice. Most setters go through one of four
 * overloaded set methods, which write one value and commit it before returning. getInstance builds
 * the object on first use, and the constructor takes its context from RentenixApplication.
 * migrationFrom_1_8_2_Version copies a few values from an older preferences file one time, guarded
 * by a stored flag. Some values are combined on read, such as the Accept-Language header built
 * from the current language.
 */
package ru.rentenix.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

import ru.rentenix.app.RentenixApplication;
import ru.rentenix.config.Config;
import ru.rentenix.screen.BaseScreen;

public class Preferences {

    /**
     * These string values are the keys stored on disk, so changing one makes any value saved under
     * the old key unreachable from these accessors.
     */
    public static final String COUNT_RUN_APP = "count_run_app";
    public static final String CURRENT_VERSION_CODE = "current_version_code";
	public static final String MIGRATE = "migrated";
	public static final String PASSENGER_FIRSTNAME = "passenger_firstname";
	public static final String PASSENGER_LASTNAME = "passenger_lastname";
	public static final String PASSENGER_PHONE = "passenger_phone";
	public static final String PASSENGER_EMAIL = "passenger_email";
	public static final String APP_IS_RUNNED = "app_is_runned";
	public static final String API_TOKEN = "api_token";
	public static final String ACCEPT_LANGUAGE = "accept_language";
	public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	public static final String FACEBOOK_ACCESS_EXPIRES = "facebook_access_expired";
	public static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
	public static final String TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
    public static final String VKONTAKTE_ACCESS_TOKEN = "vkontakte_access_token";
    public static final String VKONTAKTE_USER_ID = "vkontakte_user_id";
	public static final String CURRENT_LANGUAGE = "current_language";
    public static final String ALARM_SERVICE_LAST_TIME = "alarm_service_last_time";
    public static final String ALARM_SERVICE_LAST_RESULT = "alarm_service_last_result";
	/**
	 * The key text differs from the constant name, but getCurrentServer and setCurrentServer store
	 * an int under it.
	 */
	public static final String CURRENT_SERVER = "is_test_server";
	public static final String NOT_UPDATED_REGIONS = "not_updated_regions";
	public static final String BACKOFF = "backoff";
	public static final String NOTIFY_ITEM = "notify_item";
	public static final String LAST_REGISTRATION_CHANGE = "last_registration_change";
    public static final String DM_REGISTRATION = "dm_registration";
    public static final String LAST_UPDATE_TIME = "last_update_time";
    public static final String LAST_REGION_UPDATE = "last_region_update";
    public static final String JSON_CONFIG = "json_config";
    public static final String REGION_ID = "region_id";
    public static final String SMS_NOTIFICATIONS = "send_sms";
    public static final String LAST_UPDATE_TEXT_SHOWN = "last_update_text_shown";
    public static final String FIRST_ORDER_COMPLETED = "first_order_completed";
    public static final String WAITING_TIME = "waiting_time";
    public static final String WAITING_TYPE = "waiting_type";
    /**
     * Values for getNotifyItem and setNotifyItem; when nothing is stored, getNotifyItem returns
     * NOTIFY_SPEECH.
     */
    public static final int NOTIFY_NONE = 0, NOTIFY_SPEECH = 1, NOTIFY_SYSTEM = 2;
    /**
     * Returned by getBackoff whenever no backoff has been stored yet.
     */
    public static final long DEFAULT_BACKOFF = 30000;
    /**
     * Used by getAcceptLanguage as the second language when the current one is English.
     */
    public static final String DEFAULT_ACCEPT_LANGUAGE = "ru";

	public static final String AUTO_UPDATE = "autoupdate";

	public static final String SOUND_NOTIFICATIONS = "sound_notifications";

	/**
	 * Holds the single object handed out by getInstance; it stays null until the first call.
	 */
	protected static Preferences instance;

	/**
	 * Created lazily on first use. It needs RentenixApplication.getInstance() to be ready, because
	 * the constructor reads from it.
	 */
	public static Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	/**
	 * Every read and write in this class goes through this one preferences file.
	 */
	protected SharedPreferences prefs;

	public Preferences() {
		RentenixApplication app = RentenixApplication.getInstance();
		// The file is named after the package, and mode 0 is Context.MODE_PRIVATE.
		prefs = app.getSharedPreferences(app.getPackageName(), 0);
	}
	
	/**
	 * Runs only while the MIGRATE flag is false. It reads seven values from the older file, using
	 * "" or -1 when a value is absent, then clears that file. It copies only the values that were
	 * present, so an absent old value never overwrites one already set here. Setting the flag last
	 * makes later calls do nothing.
	 */
	public void migrationFrom_1_8_2_Version() {
		if (isMigrated() == false) {
			String OLD_PREFS_NAME = "1.3";
			String OLD_TOKEN_KEY = "token";
			String OLD_PHONE_KEY = "phone";
			String OLD_FB_ACCESS_TOKEN_KEY = "FB_ACCESS_TOKEN";
			String OLD_FB_ACCESS_EXPIRES_KEY = "FB_ACCESS_EXPIRES";
			String OLD_TW_ACCESS_TOKEN_KEY = "TW_ACCESS_TOKEN";
			String OLD_TW_ACCESS_TOKEN_SECRET_KEY = "TW_ACCESS_TOKEN_SECRET";
			String OLD_REGION_KEY = "region";

			SharedPreferences oldPrefs = RentenixApplication.getInstance().getSharedPreferences(OLD_PREFS_NAME, 0);

			String token = oldPrefs.getString(OLD_TOKEN_KEY, "");
			String phone = oldPrefs.getString(OLD_PHONE_KEY, "");
			String fbToken = oldPrefs.getString(OLD_FB_ACCESS_TOKEN_KEY, "");
			long fbExpires = oldPrefs.getLong(OLD_FB_ACCESS_EXPIRES_KEY, -1);
			String twToken = oldPrefs.getString(OLD_TW_ACCESS_TOKEN_KEY, "");
			String twTokenSecret = oldPrefs.getString(OLD_TW_ACCESS_TOKEN_SECRET_KEY, "");
			long region = oldPrefs.getLong(OLD_REGION_KEY, -1);
			// The old file is emptied before the copy, so a later run finds nothing left to move
			// even if the flag is not set.
			oldPrefs.edit().clear().commit();

			if (!TextUtils.isEmpty(token)) {
				setApiToken(token);				
			}
			if (!TextUtils.isEmpty(phone)) {
				setPassengerPhone(phone);
			}
			if (!TextUtils.isEmpty(fbToken)) {
				setFacebookAccessToken(fbToken);
			}
			// -1 is the absence marker for the two long values, because getLong cannot return
			// null.
			if (fbExpires != -1) {
				setFacebookAccessExpires(fbExpires);
			}
			if (!TextUtils.isEmpty(twToken)) {
				setTwitterAccessToken(twToken);
			}
			if (!TextUtils.isEmpty(twTokenSecret)) {
				setTwitterAccessTokenSecret(twTokenSecret);
			}
			if (region != -1) {
				setRegionId(region);
			}
			setMigrated(true);
		}
	}
	
	private void setMigrated(boolean migrated) {
		set(MIGRATE, migrated);
	}
	
	private boolean isMigrated() {
		return prefs.getBoolean(MIGRATE, false);
	}

    /**
     * Removes every key, including the MIGRATE flag, so a later migration call runs again against
     * the old file.
     */
    public void clearPreferences() {
        prefs.edit().clear().commit();
    }

	public String getApiToken() {
		// The null default lets callers tell "never set" apart from a stored empty string.
		return prefs.getString(API_TOKEN, null);
	}

	public void setApiToken(String apiToken) {
		set(API_TOKEN, apiToken);
	}

	/**
	 * Builds the header from getCurrentLanguage, with English as the fallback, or
	 * DEFAULT_ACCEPT_LANGUAGE when the current language already contains "en". For example, "de"
	 * gives "de;q=1.0, en;q=0.8" and "en" gives "en;q=1.0, ru;q=0.8".
	 */
	public String getAcceptLanguage() {
		String currentLanguage = getCurrentLanguage();
		return String.format("%s;q=1.0, %s;q=0.8", currentLanguage, currentLanguage.contains(Locale.ENGLISH.getLanguage()) ? DEFAULT_ACCEPT_LANGUAGE : Locale.ENGLISH.getLanguage());
	}

	public void setAcceptLanguage(String language) {
		set(ACCEPT_LANGUAGE, language);
	}

	public int getNotifyItem() {
		return prefs.getInt(NOTIFY_ITEM, NOTIFY_SPEECH);
	}

	public void setNotifyItem(int newNotify) {
		set(NOTIFY_ITEM, newNotify);
	}

    public String getRegistrationId() {
        // An empty string means there is no registration id, and clearRegistrationId stores
        // exactly that.
        return prefs.getString(DM_REGISTRATION, "");
    }

    public void setRegistrationId(String key) {
        set(DM_REGISTRATION, key);
    }

    /**
     * Clears the id and records the change time in wall-clock milliseconds, as two separate
     * commits.
     */
    public void clearRegistrationId() {
        setRegistrationId("");
        setLastRegistrationChange(System.currentTimeMillis());
    }

    public long getLastRegistrationChange() {
        return prefs.getLong(LAST_REGISTRATION_CHANGE, 0);
    }

    public void setLastRegistrationChange(long last) {
        set(LAST_REGISTRATION_CHANGE, last);
    }

	public long getBackoff() {
		return prefs.getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	public void setBackoff(long backoff) {
		set(BACKOFF, backoff);
	}

	/**
	 * These keys are private, so other classes reach them only through the accessors below.
	 */
	private static final String SEND_CAPPTAIN_PHONE = "capptainPhone";
	private static final String SEND_CAPPTAIN_BUILTIN = "capptainBuiltin";
    private static final String TIME_DELTA = "timeDelta";

	public boolean isCapptainPhoneSend() {
		return prefs.getBoolean(SEND_CAPPTAIN_PHONE, false);
	}

	public void setCapptainPhoneSend(boolean sent) {
		set(SEND_CAPPTAIN_PHONE, sent);
	}

	public boolean isCapptainBuiltinSend() {
		return prefs.getBoolean(SEND_CAPPTAIN_BUILTIN, false);
	}

	public void setCapptainBuiltinSend(boolean sent) {
		set(SEND_CAPPTAIN_BUILTIN, sent);
	}

	public String getFacebookAccessToken() {
		return prefs.getString(FACEBOOK_ACCESS_TOKEN, "");
	}

	public void setFacebookAccessToken(String accessToken) {
		set(FACEBOOK_ACCESS_TOKEN, accessToken);
	}

	public long getFacebookAccessExpires() {
		// Defaults to 0 when unset, while the migration uses -1 as its absence marker and never
		// stores -1 here.
		return prefs.getLong(FACEBOOK_ACCESS_EXPIRES, 0);
	}

	public void setFacebookAccessExpires(long expires) {
		set(FACEBOOK_ACCESS_EXPIRES, expires);
	}

	public String getTwitterAccessToken() {
		return prefs.getString(TWITTER_ACCESS_TOKEN, "");
	}

	public void setTwitterAccessToken(String accessToken) {
		set(TWITTER_ACCESS_TOKEN, accessToken);
	}

	public String getTwitterAccessTokenSecret() {
		return prefs.getString(TWITTER_ACCESS_TOKEN_SECRET, "");
	}

	public void setTwitterAccessTokenSecret(String accessTokenSecret) {
		set(TWITTER_ACCESS_TOKEN_SECRET, accessTokenSecret);
	}

    public String getVkontakteAccessToken() {
        return prefs.getString(VKONTAKTE_ACCESS_TOKEN, "");
    }

    public void setVkontakteAccessToken(String accessToken) {
        set(VKONTAKTE_ACCESS_TOKEN, accessToken);
    }

	public long getVkontakteUserId() {
		return prefs.getLong(VKONTAKTE_USER_ID, 0);
	}

	public void setVkontakteUserId(long userId) {
		set(VKONTAKTE_USER_ID, userId);
	}

    public long getAlarmServiceLastTime() {
        return prefs.getLong(ALARM_SERVICE_LAST_TIME, 0);
    }

    public void setAlarmServiceLastTime(long lastTime) {
        set(ALARM_SERVICE_LAST_TIME, lastTime);
    }

    public boolean getAlarmServiceLastResult() {
        // Defaults to true, so before any run has been recorded the last result reads as
        // confirmed.
        return prefs.getBoolean(ALARM_SERVICE_LAST_RESULT, true);
    }

    public void setAlarmServiceLastResult(boolean lastConfirmed) {
        set(ALARM_SERVICE_LAST_RESULT, lastConfirmed);
    }

    public boolean getAppIsRunned() {
        return prefs.getBoolean(APP_IS_RUNNED, false);
    }

    public void setAppIsRunned(boolean isRunned) {
        set(APP_IS_RUNNED, isRunned);
    }

    public String getPassengerFirstname() {
        return prefs.getString(PASSENGER_FIRSTNAME, "");
    }

    public void setPassengerFirstname(String s) {
        set (PASSENGER_FIRSTNAME, s);
    }

    public String getPassengerLastname() {
        return prefs.getString(PASSENGER_LASTNAME, "");
    }

    public void setPassengerLastname(String s) {
        set (PASSENGER_LASTNAME, s);
    }

    public String getPassengerEmail() {
        return prefs.getString(PASSENGER_EMAIL, "");
    }

    public void setPassengerEmail(String s) {
        set (PASSENGER_EMAIL, s);
    }

    public String getPassengerPhone() {
        // Unlike the other passenger fields, which default to "", the phone defaults to null, so
        // callers must handle null.
        return prefs.getString(PASSENGER_PHONE, null);
    }

    public void setPassengerPhone(String s) {
        set (PASSENGER_PHONE, s);
    }


    public long getLastUpdateTime() {
        return prefs.getLong(LAST_UPDATE_TIME, 0);
    }
    public void setLastUpdateTime(long time) {
        set (LAST_UPDATE_TIME, time);
    }

    public String getJSONConfig() {
        // null means no configuration has been saved yet.
        return prefs.getString(JSON_CONFIG, null);
    }
    public void setJSONConfig(String json) {
        set (JSON_CONFIG, json);
    }

    /**
     * Falls back to the device locale's language and keeps at most the first two characters. For
     * example, a stored "ru_RU" becomes "ru". getAcceptLanguage depends on this short form.
     */
    public String getCurrentLanguage() {
        String defaultLang = Locale.getDefault().getLanguage();
        String lang = prefs.getString(CURRENT_LANGUAGE, defaultLang);
        if (lang.length() > 2) {
            lang = lang.substring(0, 2);
        }
        return lang;
    }
    public void setCurrentLanguage(String lang) {
        set (CURRENT_LANGUAGE, lang);
    }

    public long getRegionId() {
        // Region 1 is returned until a region id is stored, either by setRegionId or by the
        // migration.
        return prefs.getLong(REGION_ID, 1);
    }
    public void setRegionId(long id) {
        set (REGION_ID, id);
    }

    public int getCountRunApp() {
        // The default comes from BaseScreen, so the count read before any write depends on that
        // constant.
        return prefs.getInt(COUNT_RUN_APP, BaseScreen.REVIEW_STATUS_STEP_COUNT);
    }
    public void setCountRunApp(int count) {
        set(COUNT_RUN_APP, count);
    }

    public int getCurrentVersionCode() {
        return prefs.getInt(CURRENT_VERSION_CODE, 0);
    }
    public void setCurrentVersionCode(int currentVersion) {
        set(CURRENT_VERSION_CODE, currentVersion);
    }


    public long getLastRegionUpdate() {
        return prefs.getLong(LAST_REGION_UPDATE, 0);
    }
    public void setLastRegionUpdate(long time) {
        set(LAST_REGION_UPDATE, time);
    }

	public String getNotUpdatedRegions() {
		// The value is kept as raw text, and an empty string is returned when nothing is stored.
		return prefs.getString(NOT_UPDATED_REGIONS, "");
	}

	public void setNotUpdatedRegions(String jsonArray) {
		set(NOT_UPDATED_REGIONS, jsonArray);
	}

    public boolean isSmsNotifications() {
        // SMS notifications read as on until explicitly turned off; switchSmsNotifications uses
        // the same default.
        return prefs.getBoolean(SMS_NOTIFICATIONS, true);
    }
    
    public void setSmsNotifications(boolean isAllowed) {
        set(SMS_NOTIFICATIONS, isAllowed);
    }

    public long getLastUpdateTextShown() {
        return prefs.getLong(LAST_UPDATE_TEXT_SHOWN, 0);
    }
    
    public void setLastUpdateTextShown(long when) {
        set(LAST_UPDATE_TEXT_SHOWN, when);
    }
    public boolean getFirstOrderCompleted() {
        return prefs.getBoolean(FIRST_ORDER_COMPLETED, false);
    }
    
    public void setFirstOrderCompleted(boolean first) {
        set(FIRST_ORDER_COMPLETED, first);
    }
    
    public int getWaitingTime() {
    	// -1 is the unset marker, and setWaitingTime uses it to also reset the waiting type.
    	return prefs.getInt(WAITING_TIME, -1);
    }
    
    public void setWaitingTime(int time) {
    	set(WAITING_TIME, time);
    	// Setting the time to -1 also puts the type back to its default of 0, so the two values
    	// stay consistent; each write commits on its own.
    	if(time == -1){
    		setWaitingType(0);
    	}
    }

	public int getWaitingType() {
		return prefs.getInt(WAITING_TYPE, 0);
	}

	public void setWaitingType(int waitingType) {
		set(WAITING_TYPE, waitingType);
	}

	/**
	 * Each overload opens an editor, puts one value and calls commit(), which writes synchronously
	 * and notifies registered listeners. The boolean result is ignored, and several setters in a
	 * row mean several disk writes.
	 */
	public void set(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}

	public void set(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void set(String key, long value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	public void set(String key, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

    /**
     * Tells an explicitly stored value apart from a getter's default.
     */
    public boolean contains(String key) {
        return prefs.contains(key);
    }
	/**
	 * Reads with default true and stores the opposite, so the first toggle on a fresh install
	 * stores false. Each toggle inverts the stored value.
	 */
	public void switchSoundNotifications() {
		set(SOUND_NOTIFICATIONS, !prefs.getBoolean(SOUND_NOTIFICATIONS, true));
	}
	public void switchSmsNotifications() {
		set(SMS_NOTIFICATIONS, !prefs.getBoolean(SMS_NOTIFICATIONS, true));
	}
	public boolean isSoundNotifications() {
		return prefs.getBoolean(SOUND_NOTIFICATIONS, true);
	}
	
	public boolean isAutoupdateShown() {
		return prefs.getBoolean(AUTO_UPDATE, false);
	}
	
	public void setAutoupdateShown(boolean shown) {
		set(AUTO_UPDATE, shown);
	}
	
	/**
	 * Writes only when the value differs from what getCurrentServer returns, including its
	 * default. Setting Config.DEFAULT_SERVER when nothing is stored therefore leaves the key
	 * absent, and no change listener fires.
	 */
	public void setCurrentServer(int currentServerType) {
		if (currentServerType != getCurrentServer()) {
			set(CURRENT_SERVER, currentServerType);
		}
	}

	public int getCurrentServer() {
		return prefs.getInt(CURRENT_SERVER, Config.DEFAULT_SERVER);
	}

	/**
	 * Listeners see every commit made through this class; pair each registration with
	 * unregisterPreferencesChangeListener.
	 */
	public void registerPreferencesChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void unregisterPreferencesChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

    public void setTimeDelta(long timeDelta) {
        // Writes through a chained editor instead of set(long), with the same result: one key,
        // committed synchronously.
        prefs.edit().putLong(TIME_DELTA, timeDelta).commit();
    }

    public long getTimeDelta() {
        // 0 is returned until a delta has been stored.
        return prefs.getLong(TIME_DELTA, 0);
    }

    public static final String LAST_TIME_UPDATE_GLOBAL_CONFIG = "lastTimeUpdateGlobalConfig";
    public void setLastTimeUpdateGlobalConfig(long time) {
        // Like setTimeDelta, this commits directly, and the getter below returns 0 until the first
        // write.
        prefs.edit().putLong(LAST_TIME_UPDATE_GLOBAL_CONFIG, time).commit();
    }

    public long getLastTimeUpdateGlobalConfig() {
        return prefs.getLong(LAST_TIME_UPDATE_GLOBAL_CONFIG, 0);
    }
}
