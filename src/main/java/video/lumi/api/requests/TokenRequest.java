/*
 * Exchanges a username and password for the user's tokens with a form-encoded POST. Volley builds
 * the body from getParams. The answer is read by the static parseAuthResponse, which the pin grant
 * also uses, and deliverResponse passes the parsed AuthDetails to the stored listener. Errors go
 * through an AnalyticsErrorLogger wrapped around the caller's error listener.
 */
package video.lumi.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.analytics.AnalyticsErrorLogger;

/**
 * A request for an access token from a username and password (the password grant). The pin grant
 * is PinTokenRequest; both read the answer with parseAuthResponse.
 */
public class TokenRequest extends LumiRequest<TokenRequest.AuthDetails> {

    /**
     * The tokens and identity of a signed-in user. The ghost token is the refresh token, sent as
     * the Ghost header of authorised requests.
     */
    public static class AuthDetails {
        public final String username;
        public final String access_token;
        public final String ghost_token;
        public final int id;

        /**
         * Package-private, so AuthDetails is only built inside this package, as parseAuthResponse
         * does.
         */
        AuthDetails(String username, String access_token, String ghost_token, int id) {
            this.username = username;
            this.access_token = access_token;
            this.ghost_token = ghost_token;
            this.id = id;
        }
    }

    private final String username;
    private final String password;
    /**
     * Kept here because the base constructor takes only the error listener; deliverResponse is its
     * only reader.
     */
    private final Listener<AuthDetails> listener;

    public TokenRequest(String url, String username, String password, Listener<AuthDetails> responseListener, ErrorListener errorListener) {
        // Like PinTokenRequest, a plain Request whose body is the form-encoded map from getParams.
        super(Method.POST, url, new AnalyticsErrorLogger(errorListener, url, Method.POST));
        listener = responseListener;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void deliverResponse(final AuthDetails response) {
        listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // A fresh HashMap on each call, so the order of the four fields in the encoded body is not
        // fixed.
        final Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", "password");
        params.put("client_id", "YOUR_CLIENT_ID");
        return params;
    }

    @Override
    protected Response<AuthDetails> parseNetworkResponse(NetworkResponse response) {
        return parseAuthResponse(response);
    }

    /**
     * Reads {"access_token": str, "ghost_token": str, "username": str, "id": int}, all required.
     * Nothing is cached, so the tokens never reach Volley's disk cache.
     */
    public static Response<AuthDetails> parseAuthResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject body = new JSONObject(json);
            // If any of the four keys is missing, or id cannot be read as an int, JSONException is
            // thrown and the whole answer becomes a ParseError; no partial AuthDetails is built.
            AuthDetails details = new AuthDetails(body.getString("username"),
                    body.getString("access_token"), body.getString("ghost_token"), body.getInt("id"));
            return Response.success(details, null);
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
