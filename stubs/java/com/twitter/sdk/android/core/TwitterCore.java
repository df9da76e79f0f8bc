// Stand-in for com.twitter.sdk.android.core.TwitterCore of Twitter Kit (not served by any
// registry). There is no Twitter authorize screen here: a login makes a session with a token and
// secret of its own, keeps it as the active session and answers the callback with success.
package com.twitter.sdk.android.core;

import android.app.Activity;

import java.security.SecureRandom;

public class TwitterCore {

    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private final SecureRandom random = new SecureRandom();

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /**
     * Logs in at once (the activity would only host the authorize screen, which the stand-in
     * does not have).
     */
    public void logIn(Activity activity, Callback<TwitterSession> callback) {
        // Token in the "<user id>-<key>" form Twitter uses, with a random user id and key
        long userId = random.nextLong() & Long.MAX_VALUE;
        TwitterAuthToken authToken = new TwitterAuthToken(userId + "-" + randomHex(20), randomHex(22));
        TwitterSession session = new TwitterSession(authToken);
        sessionManager.setActiveSession(session);
        // Success runs on the calling thread before logIn returns, whereas the library answers
        // only after the authorize screen has finished.
        callback.success(new Result<>(session));
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder(bytes * 2);
        for (byte b : buffer) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
