/*
 * Provides the shared lifecycle behaviour for the app's activities. Each instance owns a LumiApi,
 * and the requests it issued are cancelled on destroy. Each instance finishes itself on resume
 * when the application asks for a reset, and notifies the preferences object after every resume.
 * It also keeps the Facebook token stored in preferences in step with the SDK's current token: a
 * changed token is sent to the server, and the stored value is rolled back if that call fails.
 */
package video.lumi.activity;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

import video.lumi.LumiApplication;
import video.lumi.api.LumiApi;
import video.lumi.preferences.LumiPreferences;

/**
 * Base class for the app's activities
 */
public abstract class LumiActivity extends TrackingActivity {

    /**
     * Set only after super.onDestroy has run, and returned by isDestroyed in place of the
     * framework's own flag.
     */
    private boolean destroyed;
    private LumiApi lumiApi;
    private AccessTokenTracker accessTokenTracker;

    // Has the activity been restored/recreated from activity state
    private boolean restoredFromState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lumiApi = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);

        // Null on a first launch, non-null when the system recreates the activity from saved
        // state.
        restoredFromState = savedInstanceState != null;

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, final AccessToken currentAccessToken) {

                final LumiPreferences preferences = LumiPreferences.getInstance(LumiActivity.this);

                // A change from no token, such as a first login, is ignored here, so only changes
                // to an existing session reach the server.
                if(oldAccessToken == null) {
                    Log.d("LumiActivity", "User was not authenticated with Facebook.");
                    return;
                }

                if(currentAccessToken == null || currentAccessToken.isExpired()) {
                    Log.d("LumiActivity", "Facebook auth token expired or revoked.");
                    preferences.setFacebookToken(null);
                }

                // This runs after the clearing step above, so an expired token with a new string
                // is still sent. By then the stored value is null, so oldToken is captured as null
                // and a failed request restores null.
                if(currentAccessToken != null && !currentAccessToken.getToken().equals(preferences.getFacebookToken())) {
                    Log.d("LumiActivity", "Requesting update of Facebook auth token.");
                    final String newToken = currentAccessToken.getToken();
                    final String oldToken = preferences.getFacebookToken();
                    // Provisionally update preferences with the new token.
                    preferences.setFacebookToken(newToken);

                    LumiApplication.getApplicationInstance().createApiWithOwner(LumiActivity.this, this).attachFacebook(newToken,
                            new Response.Listener<Boolean>() {
                                @Override
                                public void onResponse(Boolean response) {
                                    Log.d("LumiActivity", "Facebook token updated successfully.");
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.w("LumiActivity", "Error whilst updating Facebook auth token.", error);
                                    // Rolls back the provisional write so preferences keep the
                                    // token held before this attempt.
                                    preferences.setFacebookToken(oldToken);
                                }
                            });
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so activities left in the back stack each close as they return
        // to the foreground.
        if(LumiApplication.getApplicationInstance().isResetRequired()) {
            Log.d("LumiActivity", "Finishing " + getLocalClassName() + " due to app reset.");
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        LumiPreferences.getInstance(this).onActivityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels requests issued through this activity's own API instance and stops the token
        // tracker so neither calls back into a destroyed activity.
        lumiApi.cancelRequests();
        accessTokenTracker.stopTracking();

        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public LumiApi getApi() {
        return lumiApi;
    }
}
