package video.lumi.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.analytics.AnalyticsErrorLogger;

/**
 * A request to reset the password for an account from the specified email address. Returns true in
 * the {@link Response} if the request was successful (based on the status code returned) or a
 * {@link VolleyError} otherwise.
 */
public class PasswordResetRequest extends LumiJsonRequest<Boolean> {
    /**
     * The email address for which the password will be reset.
     */
    private final String email;

    /**
     * The listener for the server's response.
     */
    private final Listener<Boolean> listener;

    /**
     * Constructs a new {@link PasswordResetRequest} that represents the user's intent to reset their password.
     *
     * @param url              The URL to send the request to
     * @param email            The email of the account to be reset
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PasswordResetRequest(String url, String email, Listener<Boolean> responseListener, ErrorListener errorListener) {
        // The JSON body is built before super() runs, since it is a constructor argument. Errors
        // reach errorListener wrapped in an AnalyticsErrorLogger given this URL and POST.
        super(Method.POST, url, createEmailJson(email).toString(), responseListener, new AnalyticsErrorLogger(errorListener, url, Method.POST));
        // Kept here because deliverResult, which subclasses may override, calls it directly.
        listener = responseListener;
        this.email = email;
    }

    /**
     * Outputs the raw {@link JSONObject} passed to the request for use in the actual request.
     *
     * @param email Email address to embed in the request
     * @return      A JSONObject containing an email address field
     */
    private static JSONObject createEmailJson(final String email) {
        // The checked JSONException is rethrown unchecked, so construction fails instead of
        // posting a partial body. A null email leaves the key out, giving {}.
        try {
            final JSONObject emailJson = new JSONObject();
            emailJson.put("email", email);
            return emailJson;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the email address to the server so that it knows which account has to be reset.
     *
     * @return The key-value pairs to be passed as parameters in the request
     */
    @Override
    protected Map<String, String> getParams() {
        final Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("client_id", "YOUR_CLIENT_ID");
        return params;
    }

    /**
     * Checks the HTTP response status code to determine if the request was successful. If so, returns true,
     * otherwise returns a {@link VolleyError} from the response.
     * @param response The return value from the HTTP service
     * @return         A response containing a {@link Boolean} or an error
     */
    @Override
    protected Response<Boolean> parseNetworkResponse(final NetworkResponse response) {
        // No cache entry is attached to this response.
        return response.statusCode == 200 ? Response.success(true, null) : Response.error(new VolleyError(response));
    }

    /**
     * Volley calls this on its delivery thread, by default the main thread, and only after a
     * successful response.
     */
    @Override
    protected void deliverResponse(final Boolean response) {
        deliverResult(response);
    }

    /**
     * Separate hook so subclasses can change what happens with the result without overriding
     * deliverResponse.
     */
    protected void deliverResult(final Boolean response) {
        listener.onResponse(response);
    }
}
