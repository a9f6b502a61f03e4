package ru.rentenix.social;

import android.app.Activity;

import ru.rentenix.storage.Preferences;
import ru.rentenix.stub.SocialNetworkStandIn;

/**
 * Signs the user in to VK, remembers the access token and user id, and posts messages to the
 * user's wall with them.
 */
public class VkontakteHelper {

    public interface IVkontakteAuthListener {
        void onAuthResult(boolean result);
    }

    public boolean isAuthorized() {
        Preferences prefs = Preferences.getInstance();
        return prefs.getVkontakteAccessToken().length() > 0 && prefs.getVkontakteUserId() != 0;
    }

    /**
     * Signs in and keeps the token and user id; the listener learns whether it worked.
     */
    public void authorize(Activity activity, IVkontakteAuthListener listener) {
        SocialNetworkStandIn.Grant grant = SocialNetworkStandIn.signIn(SocialNetworkStandIn.VKONTAKTE);
        boolean result = grant != null && grant.token != null;
        if (result) {
            Preferences prefs = Preferences.getInstance();
            prefs.setVkontakteAccessToken(grant.token);
            prefs.setVkontakteUserId(grant.userId);
        }
        listener.onAuthResult(result);
    }

    public void postMessage(Activity activity, String message) {
        SocialPost.post(activity, SocialNetworkStandIn.VKONTAKTE, Preferences.getInstance().getVkontakteAccessToken(), message,
                new Runnable() {
                    @Override
                    public void run() {
                        Preferences.getInstance().setVkontakteAccessToken("");
                        Preferences.getInstance().setVkontakteUserId(0);
                    }
                });
    }
}
