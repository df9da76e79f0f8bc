package video.lumi.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.HashMap;
import java.util.Map;

import video.lumi.analytics.AnalyticsErrorLogger;

/**
 * A request for an access token from a pin.
 */
public class PinTokenRequest extends LumiRequest<TokenRequest.AuthDetails> {

    /**
     * Username of the user.
     */
    private final String username;

    /**
     * Pin to obtain the access token.
     */
    private final String pin;

    /**
     * The listener for the server's response.
     */
    private final Listener<TokenRequest.AuthDetails> listener;

    /**
     * Constructs a new {@link PinTokenRequest} that represents the pending HTTP service request for
     * obtaining an access &amp; refresh token from a pin. Passes the supplied {@code
     * responseListener} to the superclass as a listener for the specific response and also passes
     * errorListener as a listener for erroneous responses.
     *
     * @param url              The URL to send the request to
     * @param username         The username to be used in authentication
     * @param pin              The user's pin to be used in authentication
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PinTokenRequest(String url, String username, String pin, Listener<TokenRequest.AuthDetails> responseListener, ErrorListener errorListener) {
        // This is a plain Request, not a JsonRequest, so the body is the form-encoded map from
        // getParams. Errors are wrapped in an AnalyticsErrorLogger given this URL and POST.
        super(Method.POST, url, new AnalyticsErrorLogger(errorListener, url, Method.POST));
        // Volley's Request holds no success listener, so this class keeps one for deliverResponse.
        listener = responseListener;
        this.username = username;
        this.pin = pin;
    }

    @Override
    protected void deliverResponse(final TokenRequest.AuthDetails response) {
        // Routed through deliverResult so subclasses can override the delivery step alone.
        deliverResult(response);
    }

    protected void deliverResult(final TokenRequest.AuthDetails response) {
        listener.onResponse(response);
    }

    /**
     * Passes the username and the pin to the server so that it can authenticate the user.
     *
     * @return Map containing the username, pin and the grant_type="pin" to pass in the request
     */
    @Override
    protected Map<String, String> getParams() {
        // Sent as application/x-www-form-urlencoded. A null username or pin makes body encoding
        // fail when the request is sent.
        final Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("pin", pin);
        params.put("grant_type", "pin");
        params.put("client_id", "YOUR_CLIENT_ID");
        return params;
    }

    /**
     * Converts the {@link NetworkResponse} into a {@link TokenRequest.AuthDetails}.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing an {@link TokenRequest.AuthDetails} or an error
     */
    @Override
    protected Response<TokenRequest.AuthDetails> parseNetworkResponse(NetworkResponse response) {
        // Parsing is shared with TokenRequest, so both token requests yield the same AuthDetails
        // or error.
        return TokenRequest.parseAuthResponse(response);
    }
}
