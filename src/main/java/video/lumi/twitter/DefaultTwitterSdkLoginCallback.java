/*
 * DefaultTwitterSdkLoginCallback adapts the Twitter SDK login callback to a TwitterLoginListener.
 * On success it reads the token from the SDK's active session and passes it on; on failure it logs
 * the message and reports the failure.
 */
package video.lumi.twitter;

import android.util.Log;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class DefaultTwitterSdkLoginCallback extends Callback<TwitterSession> {

    private final TwitterLoginListener listener;

    public DefaultTwitterSdkLoginCallback(TwitterLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void success(Result<TwitterSession> result) {
        // The token is taken from the session manager's active session, not from the result passed
        // in.
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        TwitterAuthToken authToken = session.getAuthToken();
        Log.d("DefaultTwitterSdkLogin", "Twitter login successful");
        listener.onTokenReceived(authToken);
    }

    @Override
    public void failure(TwitterException e) {
        Log.w("DefaultTwitterSdkLogin", "Failed twitter login: " + e.getMessage());
        listener.onLoginFailure();
    }

}
