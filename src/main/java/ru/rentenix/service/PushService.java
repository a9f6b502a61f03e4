package ru.rentenix.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.rentenix.server.Api;
import ru.rentenix.storage.Preferences;

/**
 * Registers the device for push messages and sends the registration id to the server.
 */
public class PushService {

    /**
     * The GCM project the server sends from.
     */
    public static final String SENDER_ID = "000000000000";

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static boolean registering;

    /**
     * Does nothing when a registration id is stored or a registration is going on. Otherwise
     * registers in the background and stores the id; a registered passenger's id then goes to the
     * server. A failed attempt is tried again after the stored back-off, which doubles each time
     * and goes back to its default after a success.
     */
    public static void GCMRegister(Context context) {
        final Context appContext = context.getApplicationContext();
        final Preferences prefs = Preferences.getInstance();
        synchronized (PushService.class) {
            if (registering || prefs.getRegistrationId().length() > 0) {
                return;
            }
            registering = true;
        }
        new Thread("GCMRegister") {
            @Override
            public void run() {
                boolean registered = false;
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
                    prefs.setRegistrationId(registrationId);
                    prefs.setLastRegistrationChange(System.currentTimeMillis());
                    prefs.setBackoff(Preferences.DEFAULT_BACKOFF);
                    registered = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (PushService.class) {
                    registering = false;
                }
                if (registered) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Api.getInstance().isRegistered()) {
                                Api.getInstance().sendDeviceToken(null);
                            }
                        }
                    });
                } else {
                    long backoff = prefs.getBackoff();
                    prefs.setBackoff(backoff * 2);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GCMRegister(appContext);
                        }
                    }, backoff);
                }
            }
        }.start();
    }
}
