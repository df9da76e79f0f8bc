package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * Requests the current status of personalisation for the current user.
 */
public class PersonalisationStatusRequest extends AuthorisedJsonRequest<PersonalisationStatusRequest.PersonalisationStatusResult> {
    /**
     * The specific HTTP request body for personalisation status. Does nothing.
     */
    private static final String requestBody = null;

    /**
     * Constructs a new {@link PersonalisationStatusRequest} that represents a pending GET request.
     *
     * @param context An Android Context to perform the request in
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PersonalisationStatusRequest(Context context, final Listener<PersonalisationStatusResult> responseListener, final ErrorListener errorListener) {
        // Null body: nothing is sent with the GET.
        super(context, Method.GET, LumiApi.buildUrl("/1/user/me/personalisation"), requestBody, responseListener, errorListener);
    }

    /**
     * Each response gives a fresh status. A missing or non-boolean "has_personalised_recs" becomes
     * a ParseError.
     */
    @Override
    protected Response<PersonalisationStatusResult> parseNetworkResponse(NetworkResponse response) {
        Response<PersonalisationStatusResult> responseWrapper;
        try {
            String stringResponse = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonForm = new JSONObject(stringResponse);
            // getBoolean also accepts the strings "true" and "false".
            boolean hasPersonalisedRecs = jsonForm.getBoolean("has_personalised_recs");
            PersonalisationStatusResult result = new PersonalisationStatusResult(hasPersonalisedRecs);
            // The entry is still attached although it expires at once. Volley sends its ETag or
            // Last-Modified with the next request, so a 304 reply can reuse the stored body.
            // A no-cache or no-store answer gives no entry, and nothing is stored.
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            if (cacheEntry != null) {
                cacheEntry.ttl = 0;  // Expired at once, so it is always fetched again.
            }
            responseWrapper = Response.success(result, cacheEntry);
        } catch (UnsupportedEncodingException e) {
          responseWrapper = Response.error(new ParseError(e));
        } catch (JSONException je) {
          responseWrapper = Response.error(new ParseError(je));
        }
        return responseWrapper;
    }

    /**
     * Represents the result returned by the personalisation status endpoint. Acts as a struct.
     */
    public static class PersonalisationStatusResult {
        public final boolean hasPersonalisedRecs;

        PersonalisationStatusResult(boolean hasPersonalisedRecs) {
            this.hasPersonalisedRecs = hasPersonalisedRecs;
        }
    }

}
