/*
 * Creates an instant account by POSTing a createInstantUser action with a fixed clientId, and
 * returns the generated username, email address and password. It extends LumiJsonRequest rather
 * than AuthorisedJsonRequest, so it takes no Context. Its error listener is wrapped in
 * AnalyticsErrorLogger together with the URL and method.
 */
package video.lumi.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.analytics.AnalyticsErrorLogger;

public class InstantSignUpRequest extends LumiJsonRequest<InstantSignUpRequest.InstantSignupResult> {

    public static class InstantSignupResult {
        public final String username;
        public final String emailAddress;
        /**
         * Comes back as plain text in the reply and is handed to the listener as a String.
         */
        public final String password;

        InstantSignupResult(String username, String emailAddress, String password) {
            this.username = username;
            this.emailAddress = emailAddress;
            this.password = password;
        }
    }

    public InstantSignUpRequest(String url, Response.Listener<InstantSignupResult> listener, Response.ErrorListener errorListener) {
        // buildRequestBody runs while the arguments to super are evaluated, because the superclass
        // constructor takes the finished body string.
        super(Method.POST, url, buildRequestBody().toString(), listener, new AnalyticsErrorLogger(errorListener, url, Method.POST));
    }

    private static JSONObject buildRequestBody() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("action", "createInstantUser");
            requestBody.put("clientId", "YOUR_CLIENT_ID");
            return requestBody;
        } catch (JSONException e) {
            // Not expected: both keys are non-null literals.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Response<InstantSignupResult> parseNetworkResponse(NetworkResponse response) {
        Response<InstantSignupResult> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject body = new JSONObject(json);
            // All three fields are required. A missing one throws JSONException, and the listener
            // gets a ParseError.
            String username = body.getString("username");
            String emailAddress = body.getString("emailAddress");
            String password = body.getString("password");
            InstantSignupResult value = new InstantSignupResult(username, emailAddress, password);
            // A null cache entry means the returned credentials are never written to Volley's
            // cache.
            result = Response.success(value, null);
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException jsonError) {
            result = Response.error(new ParseError(jsonError));
        }
        return result;
    }
}
