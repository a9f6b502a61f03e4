/*
 * Handles GCM push broadcasts and turns them into status-bar notifications or an in-app dialog. A
 * message with a nonzero id from getOrderId is parsed into a PushRequest and mapped to a target
 * screen. It is shown only when alert text exists and the app is in the background or the screen
 * is off; order pushes also reload the order in the background. Other messages that carry JSON
 * alert text and a url open ActionPushActivity in the foreground, or else post a notification
 * leading to WebViewScreen. The notification-id map and counter, the last-sound time and a
 * one-shot bonuses alert are static, so they persist across broadcasts.
 */
package ru.rentenix;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rentenix.app.RentenixApplication;
import ru.rentenix.model.Order;
import ru.rentenix.model.Passenger;
import ru.rentenix.model.PushRequest;
import ru.rentenix.receiver.PushReceiver;
import ru.rentenix.screen.ActionPushActivity;
import ru.rentenix.screen.ActiveTripScreen;
import ru.rentenix.screen.BonusesScreen;
import ru.rentenix.screen.WebViewScreen;
import ru.rentenix.server.Api;
import ru.rentenix.storage.Preferences;

public class RentenixGCMReceiver extends BroadcastReceiver {
	private static final String TAG = "GCMMessage";
	/**
	 * Maps an order id to a list whose first element is the notification id reserved the first
	 * time that order was seen. Nothing here removes entries.
	 */
	private static final Map<Long, List<Integer>> NOTIFICATIONS = new HashMap<Long, List<Integer>>();
	/**
	 * Alert text of the latest bonuses push, held until getBonusesAlert reads and clears it.
	 */
	private static String bonusesAlert;

	/**
	 * Time of the last notification allowed to play a sound, used to allow at most one sound per
	 * 3000 ms.
	 */
	private   static  long lastSoundTime = 0;
	private   static  int NOTIFICATION_ID = 0;
	/**
	 * One fixed id for URL-action notifications, so each new one replaces the one before it.
	 */
	private   static  int NOTIFICATION_ACTION_URL_ID = 12341234 ;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "Receive message "+ intent.getExtras());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		if (intent != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcm.getMessageType(intent))) {

			// 0 means no known type, or an id extra that is missing or not a number; such messages
			// go to the URL-action branch. A Feedback push yields -1, which takes the order
			// branch.
			long orderId = getOrderId(intent);
			if(orderId != 0) {

				List<Integer> notifiForItem;
				synchronized(NOTIFICATIONS){
					notifiForItem = NOTIFICATIONS.get(orderId);
					if(notifiForItem == null){
						notifiForItem = new CopyOnWriteArrayList<Integer>(new Integer[]{++NOTIFICATION_ID});
						NOTIFICATIONS.put(orderId,notifiForItem);
					}
				}

				// For "Order" pushes the order's reserved id is reused, so updates replace one
				// notification; other types take a fresh id and stack. Example: the first Order
				// push for order 7 reserves 1, a Review push for order 7 then gets 2, and the next
				// Order push for 7 reuses 1.
				int notificationId = NOTIFICATION_ID;
				if (intent.hasExtra("type")) {
					String type    = intent.getStringExtra("type");
					if("Order".equals(type)){
						notificationId = notifiForItem.get(0);
					} else {
						notificationId = ++NOTIFICATION_ID ;
					}
				}


				PushRequest pushRequest = parseIntentData(intent);
				if (pushRequest.getType() == null) return; // InternalNotify: no PushType, nothing to show
				Intent startIntent = null;
				Api api = Api.getInstance();
				// Only the order and bonuses types choose a screen; any other type leaves
				// startIntent null, so no notification is shown.
				switch (pushRequest.getType()) {
					case TYPE_ORDER:
						startIntent = new Intent(context, ActiveTripScreen.class);
						startIntent.putExtra("order_id", pushRequest.getOrderId());
						break;
					case TYPE_BONUSES:
						startIntent = new Intent(context, BonusesScreen.class);
                        // Stored for a later getBonusesAlert call; the bonus total is applied to
                        // the passenger only when one is loaded.
                        bonusesAlert = pushRequest.getAlert();
						Passenger passenger = api.getPassenger();
						if (passenger != null)
							passenger.setBonusAmount(pushRequest.getBonusTotal());
						break;
				}
				// order push: reload the order in background
				if (pushRequest.getType().equals(PushRequest.PushType.TYPE_ORDER)) {
					new AsyncTask<Long, Object, Object>() {
						@Override
						protected Object doInBackground(Long... params) {
							long orderId = params[0];
							api.internalGetOrder(orderId);
							return null;
						}
					}.execute(Long.valueOf(pushRequest.getOrderId()));
				}
				final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = pm.isScreenOn();
				// The alert is skipped while the app is in front with the screen on.
				if (startIntent != null && (!isAppOnForeground(context) || !isScreenOn) && pushRequest.getAlert() != null && pushRequest.getAlert().length() > 0) {

					String sound = null;
					startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Using the notification id as the request code, with FLAG_CANCEL_CURRENT,
					// keeps each notification's pending intent separate and carrying its own
					// extras.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					if (intent.hasExtra("sound")) {
						sound = intent.getStringExtra("sound");
					}
					showNotification(context, pushRequest.getAlert(), sound, pendingIntent, notificationId);
				}
			} else {
				Bundle payload = intent.getExtras();
				if (payload != null && payload.containsKey("alert") && payload.containsKey("url")) {
					String url = payload.getString("url");
					JSONObject jsonAlert = null;
					try {
						jsonAlert = new JSONObject(payload.getString("alert"));
					} catch (JSONException ignore) {}
					// The alert must parse as a JSON object with both body and action-loc-key, or
					// the message is dropped without any output.
					if (jsonAlert != null && jsonAlert.has("body") && jsonAlert.has("action-loc-key")) {
						String body = jsonAlert.optString("body");
						String action = jsonAlert.optString("action-loc-key");
						if (isAppOnForeground(context)) { // show dialog
							Intent startIntend = new Intent(context, ActionPushActivity.class);
							startIntend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startIntend.putExtra("action", action);
							startIntend.putExtra("body", body);
							startIntend.putExtra("url", url);
							context.startActivity(startIntend);
						} else { // show notification
							Intent webIntent = new Intent(context, WebViewScreen.class);
							webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							webIntent.putExtra("url", url);
							// Request code 0 and the fixed id mean only one URL notification is
							// live at a time.
							showNotification(context, body, null, PendingIntent.getActivity(context, 0, webIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE), NOTIFICATION_ACTION_URL_ID);
						}
					}
				}
			}
		}
	}

	private void showNotification(Context context, String body, String sound, PendingIntent pendingIntent, int notificationId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.statusbaricon);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(body);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		// Example: a notification at t=0 may sound, one at t=2000 ms is silent, one at t=3500 ms
		// may sound. The timestamp is updated even when this notification has no sound extra.
		if(  ( System.currentTimeMillis() - lastSoundTime )  > 3000 ){
			lastSoundTime = System.currentTimeMillis();
			if(sound != null) {
				Preferences prefs = Preferences.getInstance();
				// With sound notifications off in preferences, this becomes NOTIFY_NONE, so
				// neither branch below adds a sound.
				int notifyItem = prefs.isSoundNotifications() ? prefs.getNotifyItem() : Preferences.NOTIFY_NONE;
				if(notifyItem == Preferences.NOTIFY_SPEECH) {
					// Example: "arrived.mp3" becomes "sound_arrived", looked up as a raw resource;
					// an id of 0 means there is no such file, and the notification stays silent.
					String rawName = "sound_"+((sound.contains(".")) ? sound.substring(0,sound.indexOf("."))  : sound);
					int rawId = context.getResources().getIdentifier("raw/"+rawName, null, context.getPackageName());
					if(rawId!=0) {
						builder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+rawId));
					}
				} else if(notifyItem == Preferences.NOTIFY_SYSTEM){
					builder.setDefaults(Notification.DEFAULT_SOUND);
				}
			}
		}

		builder.setLights(Color.GREEN, 1000, 1000);
		builder.setContentIntent(pendingIntent);
		// Looked up here rather than in a static initialiser, which the host may run before the
		// application instance exists.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Copies each known extra into a PushRequest and ignores unknown keys. Numeric extras go
	 * through Integer.parseInt, and "accepted" is true for any nonzero value.
	 */
	private PushRequest parseIntentData(Intent intent) {
		Bundle extras = intent.getExtras();
		PushRequest pushRequest = new PushRequest();
		Set<String> keySet = extras.keySet();
		Log.i("", "1------------ Receive push notification " + extras.toString());
		for (String key : keySet) {
			if ("id".equals(key)) {
				pushRequest.setId(Integer.parseInt(extras.getString(key)));
			} else if ("type".equals(key)) {
				pushRequest.setType(PushRequest.PushType.getByName(extras.getString(key)));
			} else if ("currentstatus".equals(key)) {
				pushRequest.setStatus(Order.Status.valueOf(extras.getString(key)));
			} else if ("alert".equals(key)) {
				pushRequest.setAlert(extras.getString(key));
			} else if ("order_id".equals(key)) {
				pushRequest.setOrderId(Integer.parseInt(extras.getString(key)));
			} else if ("fare_id".equals(key)) {
				pushRequest.setFareId(Integer.parseInt(extras.getString(key)));
			} else if ("accepted".equals(key)) {
				pushRequest.setAccepted(Integer.parseInt(extras.getString(key)) != 0);
			} else if ("bonus_total".equals(key)) {
				pushRequest.setBonusTotal(Integer.parseInt(extras.getString(key)));
			} else if ("bonus_increase".equals(key)) {
				pushRequest.setBonusIncrease(Integer.parseInt(extras.getString(key)));
			} else if ("unread".equals(key)) {
				pushRequest.setUnread(Integer.parseInt(extras.getString(key)));
			}
		}
		return pushRequest;
	}

	/**
	 * The id is read from the "id" extra for Order pushes and from "order_id" for Review, Bonuses
	 * and InternalNotify. Any exception, such as a missing or non-numeric extra, is logged and
	 * gives 0.
	 */
	private static long getOrderId(Intent intent) {
		long itemId = 0;
		try {
			if(intent.hasExtra("type")){
				String type = intent.getStringExtra("type");
				if ("Order".equals(type)) {
					itemId = Long.parseLong(intent.getStringExtra("id"));
				} else if ("Review".equals(type)) {
					itemId = Long.parseLong(intent.getStringExtra("order_id"));
				} else if ("Bonuses".equals(type)) {
					itemId = Long.parseLong(intent.getStringExtra("order_id"));
				} else if ("InternalNotify".equals(type)) {
					itemId = Long.parseLong(intent.getStringExtra("order_id"));
				} else if ("Feedback".equals(type)) {
					itemId = -1;
				}
			}
		} catch (Throwable e) {
			Log.e(PushReceiver.class.getName(), e.getMessage(), e);
		}
		return itemId;
	}

	/**
	 * Uses the class-name prefix of the top task's activity. When no task is reported, it runs
	 * ForegroundCheckTask on the thread pool and blocks on the result; any exception there gives
	 * false.
	 */
	public static boolean isAppOnForeground(Context context) {
		ComponentName topActivity = getTopActivity(context);
		if (topActivity == null) { // No top activity: check running processes instead
			try {
				return new ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
			} catch (Exception e) {
			}
		} else {
			return topActivity.getClassName().startsWith("ru.rentenix");
		}
		return false;
	}

	/**
	 * One-shot read: a second call returns null until another bonuses push arrives.
	 */
	public static String getBonusesAlert() {
		String alert = bonusesAlert;
		bonusesAlert = null;
		return alert;
	}

	/**
	 * True when the top task's package is one that handles the HOME intent; false when no top
	 * activity is known.
	 */
	public static boolean isLauncherShown(Context context) {
		ComponentName topActivity = getTopActivity(context);
		String topPackage = topActivity != null ? topActivity.getPackageName() : null;
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.HOME");
		List<ResolveInfo> homescreens = context.getPackageManager().queryIntentActivities(intent, 0);
		if (topPackage != null && homescreens != null)
			for (ResolveInfo resolveInfo : homescreens) {
				String storedName = resolveInfo.activityInfo.packageName;
				Log.i("Top launcher ", topPackage + " " + storedName);
				if (storedName != null && storedName.equals(topPackage))
					return true;
			}
		return false;
	}

	private static ComponentName getTopActivity(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
		// getRunningTasks(1) returns at most one task, the most recent, whose top activity is
		// used.
		return taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
	}
	
    /**
     * A fallback check that needs only the running process list: true when a process named after
     * the app package has foreground importance.
     */
    private static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Context... params) {
            // The application context is used for the system-service lookup and the package name.
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
