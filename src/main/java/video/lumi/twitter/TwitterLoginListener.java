/*
 * Receives the outcome of a Twitter login: either a token or a failure.
 */
package video.lumi.twitter;

import com.twitter.sdk.android.core.TwitterAuthToken;

public interface TwitterLoginListener {

    void onTokenReceived(TwitterAuthToken authToken);

    void onLoginFailure();

}
