/*
 * Base for JSON requests that need the user's tokens. It wraps the error listener in an analytics
 * logger, installs the 401-aware retry policy, and adds Authorization and Ghost headers each time
 * Volley asks for headers. When the context is an Activity, tokens come through the AccountManager
 * flow, which may show the login screen; otherwise they are read straight from the stored valid
 * account.
 */
package video.lumi.auth;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.HashMap;
import java.util.Map;

import video.lumi.analytics.AnalyticsErrorLogger;
import video.lumi.api.requests.LumiJsonRequest;

public abstract class AuthorisedJsonRequest<T> extends LumiJsonRequest<T> {
    private final Context mContext;

    public AuthorisedJsonRequest(Context context, int method, String url, String body, boolean suppressErrors,
                                 Listener<T> listener, ErrorListener errorListener) {
        super(method, url, body, listener, new AnalyticsErrorLogger(errorListener, url, method, suppressErrors));
        // After a 401 this policy clears the cached tokens, so the next getHeaders call has to
        // obtain fresh ones.
        setRetryPolicy(new AuthRetryPolicy());
        mContext = context;
    }

    public AuthorisedJsonRequest(Context context, int method, String url, String body, Listener<T> listener,
                                 ErrorListener errorListener) {
        this(context, method, url, body, false, listener, errorListener);
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String authtoken, ghosttoken;
        if (mContext instanceof Activity) {
            // With an activity the AccountManager may prompt the user for credentials.
            Activity activity = (Activity) mContext;
            // LumiAuth.getAuthToken blocks on the AccountManager result. It rethrows a cancelled
            // prompt as UserRefusedToEnterCredsException and other failures as
            // AuthFailedUnexpectedlyException.
            authtoken = LumiAuth.getAuthToken(activity, "authtoken");
            ghosttoken = LumiAuth.getAuthToken(activity, "ghosttoken");
        } else {
            LumiAccount account = LumiAuth.getValidAccount(mContext);
            if (account == null) {
                // Without an activity nobody can be prompted, so a missing valid account is
                // treated as misuse rather than as an auth failure.
                throw new IllegalStateException(
                        "Attempted to call an authorised API endpoint without a valid account.");
            }
            authtoken = account.getAuthToken(mContext);
            ghosttoken = account.getGhostToken(mContext);
        }

        Map<String, String> superHeaders = super.getHeaders();
        // The headers go into a new map, so the parent's map is left as it was.
        Map<String, String> headers = new HashMap<>(superHeaders);
        headers.put("Authorization", "Bearer " + authtoken);
        headers.put("Ghost", ghosttoken);
        return headers;
    }

}
