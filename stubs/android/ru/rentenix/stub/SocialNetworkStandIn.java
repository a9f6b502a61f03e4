/* Stands in for the Facebook, Twitter and VK sign-in and posting services that the app's
   ru.rentenix.social helpers talk to: every sign-in is granted with a made-up token, and every
   post made with a granted token is recorded in a list (getPosts) instead of being published. */
package ru.rentenix.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SocialNetworkStandIn {

    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String VKONTAKTE = "vkontakte";

    /** Facebook tokens run out after 60 days; the others never do. */
    private static final long FACEBOOK_TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static final String TWITTER_AUTH_PAGE = "https://twitter.example/oauth/authorize?oauth_token=";

    /** What a sign-in grants. expires is the end of the token's life in ms, 0 for never. */
    public static final class Grant {
        public final String token;
        public final long userId;
        public final long expires;

        Grant(String token, long userId, long expires) {
            this.token = token;
            this.userId = userId;
            this.expires = expires;
        }
    }

    /** One recorded post. */
    public static final class Post {
        public final String network;
        public final String token;
        public final String text;

        Post(String network, String token, String text) {
            this.network = network;
            this.token = token;
            this.text = text;
        }

        @Override
        public String toString() {
            return network + ": " + text;
        }
    }

    /** Granted access token -> network. */
    private static final Map<String, String> tokens = new HashMap<String, String>();
    /** Twitter request token -> {callback url, verifier}. */
    private static final Map<String, String[]> twitterRequests = new HashMap<String, String[]>();
    private static final List<Post> posts = new ArrayList<Post>();
    private static long lastUserId;

    private SocialNetworkStandIn() {
    }

    /** Signs the user in to the network; always granted. */
    public static synchronized Grant signIn(String network) {
        String token = newToken(network);
        long expires = FACEBOOK.equals(network) ? System.currentTimeMillis() + FACEBOOK_TOKEN_LIFETIME : 0;
        return new Grant(token, ++lastUserId, expires);
    }

    /** Twitter's first step: a request token for a sign-in that will come back to callbackUrl. */
    public static synchronized String requestTwitterToken(String callbackUrl) {
        String requestToken = UUID.randomUUID().toString().replace("-", "");
        twitterRequests.put(requestToken, new String[]{callbackUrl, UUID.randomUUID().toString().replace("-", "")});
        return requestToken;
    }

    /** The page where the user signs in to Twitter for this request token. */
    public static String twitterAuthUrl(String requestToken) {
        return TWITTER_AUTH_PAGE + requestToken;
    }

    /**
     * The user signs in on a Twitter auth page: returns the callback url the page then sends the
     * browser to, "<callback>?oauth_token=...&oauth_verifier=...", or null for an unknown page.
     */
    public static synchronized String signInOnTwitterPage(String authUrl) {
        if (authUrl == null || !authUrl.startsWith(TWITTER_AUTH_PAGE)) {
            return null;
        }
        String requestToken = authUrl.substring(TWITTER_AUTH_PAGE.length());
        String[] request = twitterRequests.get(requestToken);
        if (request == null) {
            return null;
        }
        return request[0] + "?oauth_token=" + requestToken + "&oauth_verifier=" + request[1];
    }

    /**
     * Twitter's last step: swaps a signed-in request token and its verifier for {access token,
     * token secret}; null when they do not match.
     */
    public static synchronized String[] twitterAccessToken(String requestToken, String verifier) {
        String[] request = twitterRequests.get(requestToken);
        if (request == null || !request[1].equals(verifier)) {
            return null;
        }
        twitterRequests.remove(requestToken);
        return new String[]{newToken(TWITTER), UUID.randomUUID().toString().replace("-", "")};
    }

    /** Records the post; false (nothing recorded) when the token was not granted for the network. */
    public static synchronized boolean post(String network, String token, String text) {
        if (token == null || !network.equals(tokens.get(token))) {
            return false;
        }
        posts.add(new Post(network, token, text));
        return true;
    }

    /** The posts recorded so far, oldest first. */
    public static synchronized List<Post> getPosts() {
        return new ArrayList<Post>(posts);
    }

    /** Forgets every token, request and post. */
    public static synchronized void reset() {
        tokens.clear();
        twitterRequests.clear();
        posts.clear();
    }

    private static String newToken(String network) {
        String token = network + "-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, network);
        return token;
    }
}
