/*
 * On a 401 response, invalidates the stored access and ghost tokens of the current valid account
 * before deferring to the parent policy. After that, LumiAuth.getValidAccount no longer returns
 * this account, because peekAuthToken finds no tokens.
 */
package video.lumi.auth;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import video.lumi.LumiApplication;
import video.lumi.api.LumiRetryPolicy;

public class AuthRetryPolicy extends LumiRetryPolicy {
    private static final String TAG = "AuthRetryPolicy";

    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.e(TAG, "Auth failure - 401 received");
            Context context = LumiApplication.getContext();
            LumiAccount account = LumiAuth.getValidAccount(context);
            // With no valid account there are no cached tokens to drop, and the parent policy
            // still decides about the retry.
            if (account != null) {
                account.invalidateAuthTokens(context);
            }
        }
        super.retry(error);
    }
}
