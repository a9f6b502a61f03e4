package ru.rentenix.social;

import android.app.Activity;
import android.widget.Toast;

import ru.rentenix.R;
import ru.rentenix.stub.SocialNetworkStandIn;

/**
 * Posts a message to a social network in the background and tells the user how it went.
 */
class SocialPost {

    /**
     * onRejected runs (on the posting thread) when the network does not accept the token, so the
     * helper can forget it and sign in again next time.
     */
    static void post(final Activity activity, final String network, final String token, final String message,
            final Runnable onRejected) {
        new Thread("post to " + network) {
            @Override
            public void run() {
                final boolean posted = SocialNetworkStandIn.post(network, token, message);
                if (!posted) {
                    onRejected.run();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(),
                                posted ? R.string.social_post_done : R.string.social_post_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }
}
