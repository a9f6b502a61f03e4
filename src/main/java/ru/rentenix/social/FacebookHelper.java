package ru.rentenix.social;

import android.app.Activity;
import android.content.Intent;

import ru.rentenix.storage.Preferences;
import ru.rentenix.stub.SocialNetworkStandIn;

/**
 * Signs the user in to Facebook, remembers the access token and its expiry, and posts messages
 * with it.
 */
public class FacebookHelper {

    public interface IFacebookAuthListener {
        void onAuthResult(boolean result);
    }

    /**
     * True when no token is stored or the stored one has run out (an expiry of 0 never runs out).
     */
    public boolean isNeedLogin() {
        Preferences prefs = Preferences.getInstance();
        long expires = prefs.getFacebookAccessExpires();
        return prefs.getFacebookAccessToken().length() == 0
                || (expires != 0 && expires < System.currentTimeMillis());
    }

    /**
     * Signs in and keeps the token; the listener learns whether it worked.
     */
    public void authorize(Activity activity, IFacebookAuthListener listener) {
        SocialNetworkStandIn.Grant grant = SocialNetworkStandIn.signIn(SocialNetworkStandIn.FACEBOOK);
        boolean result = grant != null && grant.token != null;
        if (result) {
            Preferences prefs = Preferences.getInstance();
            prefs.setFacebookAccessToken(grant.token);
            prefs.setFacebookAccessExpires(grant.expires);
        }
        listener.onAuthResult(result);
    }

    /**
     * Receives the activity results of the screen that hosts the sign-in. The stand-in signs in
     * without a sign-in screen, so there is none to handle.
     */
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void postMessage(Activity activity, String message) {
        SocialPost.post(activity, SocialNetworkStandIn.FACEBOOK, Preferences.getInstance().getFacebookAccessToken(), message,
                new Runnable() {
                    @Override
                    public void run() {
                        Preferences.getInstance().setFacebookAccessToken("");
                        Preferences.getInstance().setFacebookAccessExpires(0);
                    }
                });
    }
}
