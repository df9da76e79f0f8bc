/*
 * Links a Facebook login to the app account. After the base listener handles the login result, the
 * access token is sent through LumiApi.attachFacebook, and the asynchronous reply arrives in one
 * of two callbacks. On success the token is saved in LumiPreferences and a success analytics
 * action is sent. On error the Facebook session is logged out, the saved token is cleared and a
 * short toast is shown. The class is abstract, so it is used through a subclass.
 */
package video.lumi.facebook;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import video.lumi.BaseFacebookListener;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.preferences.LumiPreferences;

/**
 * Default implementation for Facebook callback.
 */
public abstract class DefaultFacebookListener extends BaseFacebookListener {

    private final Context mContext;
    private final LumiApi api;

    /**
     * The context is passed to the base listener and also kept here, because both callbacks need
     * it for preferences and the toast.
     */
    public DefaultFacebookListener(Context context, LumiApi api) {
        super(context);
        this.mContext = context;
        this.api = api;
    }

    @Override
    public void handleLoginResult(LoginResult loginResult) {
        super.handleLoginResult(loginResult);

        // The base handling runs first, so the inherited access token is already available when
        // onTokenSent later reads it.
        api.attachFacebook(loginResult.getAccessToken().getToken(),
                response -> onTokenSent(response),
                error -> onTokenError(error));
    }

    public void onTokenSent(Boolean response) {
        Log.d(DefaultFacebookListener.class.getSimpleName(), "Facebook token successfully sent to API.");

        // The stored token comes from the inherited getAccessToken(), because the API reply is
        // only a Boolean.
        LumiPreferences.getInstance(mContext).setFacebookToken(getAccessToken().getToken());

        // Log success
        sendAnalytics(Analytics.Action.FacebookLoginSuccess);
    }

    public void onTokenError(VolleyError error) {
        // Logging out and clearing the saved token together mean that neither a Facebook session
        // nor a stored token survives a failed attach.
        LoginManager.getInstance().logOut();
        LumiPreferences.getInstance(mContext).setFacebookToken(null);
        Log.w(DefaultFacebookListener.class.getSimpleName(), "Cannot connect Facebook account.", error);
        Toast.makeText(mContext, R.string.connect_failed, Toast.LENGTH_SHORT).show();
    }

}
