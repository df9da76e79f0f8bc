package video.lumi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.Tracker;

import video.lumi.analytics.Analytics;

/**
 * Base class for handling Facebook login callbacks.
 *
 * Subclasses fill in {@link #getCategory()}, the category used
 * for the Google Analytics hits sent on cancel and error.
 */
public abstract class BaseFacebookListener implements FacebookCallback<LoginResult> {
    /**
     * Permissions that we request for Facebook Login.
     */
    public static final String[] readPermissions = {"public_profile", "email", "user_friends", "user_likes"};

    private final Context mContext;
    /**
     * Stays null until a successful login. Cancel and error leave any earlier token in place.
     */
    private AccessToken accessToken;

    /**
     * Base callback for handling Facebook login.
     * @param context - context used for showing toasts of Facebook errors.
     */
    public BaseFacebookListener(Context context) {
        mContext = context;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        handleLoginResult(loginResult);
    }

    /**
     * Called from onSuccess, and public so a result obtained elsewhere can be stored the same way.
     */
    public void handleLoginResult(LoginResult loginResult) {
        accessToken = loginResult.getAccessToken();
        Log.d("BaseFacebookListener", "Successful Facebook login, token received = " + accessToken);
    }

    /**
     * Returns the access token received on a successful login.
     */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public void onCancel() {
        Log.d("BaseFacebookListener", "Cancelled out of Facebook login.");
        sendAnalytics(Analytics.Action.FacebookLoginCancel);
    }

    @Override
    public void onError(FacebookException e) {
        // Only errors show a toast, using the context given at construction. Cancels are only
        // logged and tracked.
        Toast.makeText(mContext, mContext.getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
        Log.e("BaseFacebookListener", "Facebook login error.", e);

        sendAnalytics(Analytics.Action.FacebookLoginError);
    }

    /**
     * Sends one event to the application's primary tracker under the subclass's category. Success
     * sends none.
     */
    protected void sendAnalytics(Analytics.Action action) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, getCategory(), action)
                .send();
    }

    /**
     * Gets a category representing the context invoking
     * this listener which is used in the Google Analytics hit.
     */
    public abstract Analytics.Category getCategory();
}
