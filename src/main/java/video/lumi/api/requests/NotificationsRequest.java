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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.LumiNotification;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A REST request for the notifications of an authenticated user.
 */
public class NotificationsRequest extends AuthorisedJsonRequest<List<LumiNotification>> {
    /**
     * The specific HTTP request body for notifications.
     */
    //Does nothing for us.
    private static final String requestBody = null;

    /**
     * The time that cache entries are valid for.
     */
    private static final long cacheTtl = TimeUnit.MINUTES.toMillis(10);

    /**
     * The time after which a cache entry is considered stale. Forces revalidation.
     */
    private static final long cacheSoftTtl = TimeUnit.MINUTES.toMillis(1);

    /**
     * Constructs a new {@link NotificationsRequest} that represents a pending GET request. Passes the
     * supplied {@code responseListener} to the superclass as a listener for the specific response
     * and also passes {@code errorListener} as a listener for erroneous responses.
     *
     * @param context          An Android Context to perform the request in
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public NotificationsRequest(Context context, final Listener<List<LumiNotification>> responseListener, final ErrorListener errorListener) {
        // Must stay the same URL as in invalidateCache, since the cached entry is found by it.
        super(context, Method.GET, LumiApi.buildUrl("/1/user/me/notifications"), requestBody, responseListener, errorListener);
    }

    /**
     * Handles a response to a specific HTTP request and determines whether the request
     * was successful by checking the validity of the returned string. Converts the {@code response}
     * into a JSONObject first and parses each entry of its notifications array into a
     * {@link LumiNotification}, skipping entries that could not be parsed.
     * Then constructs a new {@link Response} with the list of notifications along with cache
     * information in the form of a {@link Cache.Entry} with a TTL of {@link #cacheTtl}.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing a list of {@link LumiNotification}s or an error
     */
    @Override
    protected Response<List<LumiNotification>> parseNetworkResponse(NetworkResponse response) {
        Response<List<LumiNotification>> responseWrapper;
        try {
            //Obtain the JSON
            String stringResponse = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // The entry is built before the body is parsed but is only attached on success. On a
            // parse error nothing is cached.
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // Absolute times: a response at T gives softTtl T + 60,000 ms and ttl T + 600,000 ms.
            // For the first minute the cache answers alone; for the next nine it is shown and then
            // refreshed. A no-cache or no-store answer gives no entry and is not cached.
            if (cacheEntry != null) {
                long now = System.currentTimeMillis();
                cacheEntry.ttl = now + cacheTtl;
                cacheEntry.softTtl = now + cacheSoftTtl;
            }

            JSONObject jsonForm = new JSONObject(stringResponse);
            // A missing or non-array "notifications" key fails the whole response with a
            // ParseError.
            JSONArray notifications = jsonForm.getJSONArray("notifications");
            // Capacity is the array length; the list ends up shorter when entries are skipped.
            List<LumiNotification> notificationList = new ArrayList<>(notifications.length());
            for (int i = 0; i < notifications.length(); i++) {
                // A non-object element throws here and fails the whole response. Only entries that
                // LumiNotification.parse rejects with null are skipped.
                JSONObject notificationData = notifications.getJSONObject(i);
                LumiNotification notification = LumiNotification.parse(notificationData);
                if (notification != null)
                    notificationList.add(notification);
            }

            responseWrapper = Response.success(notificationList, cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
          responseWrapper = Response.error(new ParseError(e));
        }
        return responseWrapper;
    }

    /**
     * Invalidates the cache for GET requests to the notifications endpoint.
     */
    public static void invalidateCache() {
        // Drops the cached GET entry so the next request goes to the network. The URL must match
        // the one in the constructor.
        VolleyCacheUtils.invalidateCache(Method.GET, LumiApi.buildUrl("/1/user/me/notifications"));
    }
}
