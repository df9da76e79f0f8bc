/*
 * DefaultTwitterLoginListener takes the token from a Twitter login and attaches it to the Lumi
 * account through LumiApi.attachTwitter. When the server accepts it, the token and secret are
 * stored in LumiPreferences, the optional login view switches to logged in, and an install event
 * is sent on a first login. When the SDK login or the server call fails, a toast appears and the
 * view goes back to logged out. loginView may be null, and each view update checks for that.
 */
package video.lumi.twitter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.twitter.sdk.android.core.TwitterAuthToken;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.preferences.LumiPreferences;

public class DefaultTwitterLoginListener implements TwitterLoginListener {

    private final Context mContext;
    private final LumiApi api;
    private final TwitterLoginView loginView;

    public DefaultTwitterLoginListener(Context context, LumiApi api, TwitterLoginView loginView) {
        mContext = context;
        this.api = api;
        this.loginView = loginView;
    }

    @Override
    public void onTokenReceived(TwitterAuthToken authToken) {
        api.attachTwitter(authToken.token, authToken.secret,
                verified -> onTokenVerified(authToken, verified),
                this::onLoginError);
    }

    /**
     * The Boolean reply from the server is taken as the first-login flag and unboxed into
     * saveLogin's boolean parameter.
     */
    private void onTokenVerified(TwitterAuthToken authToken, Boolean firstLogin) {
        saveLogin(authToken, firstLogin);
    }

    @Override
    public void onLoginFailure() {
        Toast.makeText(mContext, R.string.twitter_error_connect, Toast.LENGTH_SHORT).show();
        if (loginView != null) {
            loginView.setLoggedIn(false);
        }
    }

    /**
     * Protected so that subclasses can change what happens after the server accepts the token.
     */
    protected void saveLogin(TwitterAuthToken authToken, boolean firstLogin) {
        Log.d("DefaultTwitterListener", "Twitter successfully connected.");
        LumiPreferences.getInstance(mContext)
                .setTwitterAuth(new LumiPreferences.TwitterAuth(authToken.token, authToken.secret));
        if (loginView != null) {
            loginView.setLoggedIn(true);
        }
        // The install conversion is sent only when the server reports this as the first Twitter
        // login.
        if (firstLogin) {
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                    Analytics.Category.ViralityConversions,
                    Analytics.Action.Install,
                    "twitter").send();
        }
    }

    protected void onLoginError(VolleyError volleyError) {
        Log.w("DefaultTwitterListener", "Couldn't connect twitter: " + volleyError.getMessage());
        Toast.makeText(mContext, R.string.twitter_error_connect, Toast.LENGTH_SHORT).show();
        if (loginView != null) {
            loginView.setLoggedIn(false);
        }
    }

}
