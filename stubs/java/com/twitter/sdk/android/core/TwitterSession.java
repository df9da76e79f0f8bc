// Stand-in for com.twitter.sdk.android.core.TwitterSession of Twitter Kit (not served by any
// registry): a logged-in user's token.
package com.twitter.sdk.android.core;

/**
 * The library's session also carries the user id and user name; here there is only the token.
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
