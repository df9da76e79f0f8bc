// Stand-in for com.twitter.sdk.android.Twitter of Twitter Kit (not served by any registry):
// only the static session manager accessor the app calls.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    /**
     * The session manager shared with TwitterCore; its active session is the last login.
     */
    public static SessionManager<TwitterSession> getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }
}
