package ru.rentenix.social;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import ru.rentenix.storage.Preferences;
import ru.rentenix.stub.SocialNetworkStandIn;

/**
 * Twitter's sign-in in two steps: startAuth() gets a request token and hands out the page where
 * the user signs in; that page sends the browser to CALLBACK_URL, which the app receives and
 * passes to finishAuth(). The access token and secret are remembered and used for posting.
 */
public class TwitterHelper {

    public static final String CALLBACK_URL = "x-intaxifortwitter://callback";

    public interface ITwitterAuthListener {
        /**
         * Called on the UI thread.
         */
        void onCompletedAuth();

        /**
         * Called on a worker thread with the page where the user signs in.
         */
        void onRequestTokenRetrieve(String authUrl);

        void onError(String error);
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ITwitterAuthListener authListener;
    private volatile String requestToken;

    public boolean isAuthenticated() {
        Preferences prefs = Preferences.getInstance();
        return prefs.getTwitterAccessToken().length() > 0 && prefs.getTwitterAccessTokenSecret().length() > 0;
    }

    public void setAuthListener(ITwitterAuthListener listener) {
        this.authListener = listener;
    }

    /**
     * Asks for a request token in the background, then calls onRequestTokenRetrieve, or onError.
     */
    public void startAuth() {
        new Thread("twitter auth") {
            @Override
            public void run() {
                String token = SocialNetworkStandIn.requestTwitterToken(CALLBACK_URL);
                if (authListener == null) {
                    return;
                }
                if (token == null) {
                    authListener.onError("No request token");
                } else {
                    requestToken = token;
                    authListener.onRequestTokenRetrieve(SocialNetworkStandIn.twitterAuthUrl(token));
                }
            }
        }.start();
    }

    /**
     * Takes the callback the sign-in page sent the browser to, swaps its token and verifier for the
     * access token in the background and keeps it. A callback without a verifier (the user
     * declined) or for another request ends in onError.
     */
    public void finishAuth(Uri uri) {
        final String token = uri.getQueryParameter("oauth_token");
        final String verifier = uri.getQueryParameter("oauth_verifier");
        new Thread("twitter access") {
            @Override
            public void run() {
                String[] access = null;
                if (token != null && token.equals(requestToken) && verifier != null) {
                    access = SocialNetworkStandIn.twitterAccessToken(token, verifier);
                }
                final boolean ok = access != null;
                if (ok) {
                    requestToken = null;
                    Preferences.getInstance().setTwitterAccessToken(access[0]);
                    Preferences.getInstance().setTwitterAccessTokenSecret(access[1]);
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (authListener == null) {
                            return;
                        }
                        if (ok) {
                            authListener.onCompletedAuth();
                        } else {
                            authListener.onError("Not authorized");
                        }
                    }
                });
            }
        }.start();
    }

    public void postMessage(Activity activity, String message) {
        SocialPost.post(activity, SocialNetworkStandIn.TWITTER, Preferences.getInstance().getTwitterAccessToken(), message,
                new Runnable() {
                    @Override
                    public void run() {
                        Preferences.getInstance().setTwitterAccessToken("");
                        Preferences.getInstance().setTwitterAccessTokenSecret("");
                    }
                });
    }
}
