/* Stand-in for Google Cloud Messaging's client: tells message types apart and hands out a
   registration id made up once per install and kept in the app's SharedPreferences. Nothing is
   sent to any server. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** An ordinary downstream message (an intent without a "message_type" extra). */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS_NAME = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The state lives in the app's SharedPreferences, so every instance for an app behaves alike.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Returns this install's registration id. The first call makes one up and stores it, so
     * later calls (and later runs) return the same id.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids given");
        }
        synchronized (GoogleCloudMessaging.class) {
            return getOrMakeRegistrationId();
        }
    }

    private String getOrMakeRegistrationId() throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            if (!prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit()) {
                throw new IOException("Could not store the registration id");
            }
        }
        return registrationId;
    }
}
