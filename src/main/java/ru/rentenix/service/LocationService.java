package ru.rentenix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.rentenix.model.InAppMessage;
import ru.rentenix.server.Api;
import ru.rentenix.server.Response;
import ru.rentenix.server.ResponseListener;
import ru.rentenix.storage.ObjectStorage;
import ru.rentenix.storage.Preferences;

/**
 * Tells the server where the device is and whether the app has run before, keeps the in-app
 * message the server answers with for DialogScreen, and stops. Started by the splash screen and
 * after boot.
 */
public class LocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Api api = Api.getInstance();
        final Preferences prefs = Preferences.getInstance();
        api.updateLocation();
        api.sendPhoneData(api.getLocation(), prefs.getAppIsRunned(), null, new ResponseListener() {
            @Override
            public void onResponseSuccess(Response response) {
                // An empty answer means there is no message.
                if (response.getData() instanceof InAppMessage) {
                    InAppMessage message = (InAppMessage) response.getData();
                    if (message.isImportant()) {
                        ObjectStorage.getInstance().saveImportantMessage(message);
                    } else {
                        ObjectStorage.getInstance().saveUnImportantMessage(message);
                    }
                }
                finish(true);
            }

            @Override
            public void onResponseError(Response response) {
                finish(false);
            }

            private void finish(boolean result) {
                prefs.setAlarmServiceLastTime(System.currentTimeMillis());
                prefs.setAlarmServiceLastResult(result);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
