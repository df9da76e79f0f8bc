package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A request to either follow or unfollow the specified topics/sites. Returns true in
 * the {@link Response} if the request was successful (based on the status code returned) or a
 * {@link com.android.volley.VolleyError} otherwise.
 */
public class PostFollowRequest extends AuthorisedJsonRequest<Boolean> {
    /**
     * Constructs a new {@link PostFollowRequest} that represents the intent to update the
     * topics/sites followed by the user.
     *
     * @param context          An Android Context to perform the request in
     * @param requestBody      The JSON content to be posted.
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PostFollowRequest(Context context, final JSONObject requestBody, final Listener<Boolean> responseListener, final ErrorListener errorListener) {
        // requestBody must not be null, since its toString() is taken here.
        super(context, Method.POST, LumiApi.buildUrl("/1/user/me/follows"), requestBody.toString(), responseListener, errorListener);

        // The reply to this POST is not stored in the cache.
        setShouldCache(false);
    }

    /**
     * Invalidates the cache of this specific response, of the user suggestions and of the
     * social timeline, which will now contain stale data, and returns true.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing a {@link Boolean} or a {@link com.android.volley.VolleyError}
     */
    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Runs on Volley's network thread before the result is delivered, so a listener that
        // refetches cannot hit the stale entries cleared here.
        VolleyCacheUtils.invalidateRequest(this);
        // Invalidate the user suggestions.
        VolleyCacheUtils.invalidateCache(Method.GET, UserSuggestionsRequest.followSuggestionsUrl());
        // Suggestions are cleared under both GET and POST so no cached list predates this follow
        // change.
        VolleyCacheUtils.invalidateCache(Method.POST, UserSuggestionsRequest.followSuggestionsUrl());
        // Invalidate the social timeline.
        VolleyCacheUtils.invalidateCache(Method.GET, LumiApi.buildUrl("/1/timeline/social"));
        // Only 2xx replies reach this method. The body is not read, and the result is always true.
        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
    }
}
