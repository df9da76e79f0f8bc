/*
 * Loads users from a path and a query map, which LumiApi builds into a URL, and parses the "users"
 * array into a UsersResult. Cache lifetimes come from getCacheTtl and getCacheSoftTtl, which
 * subclasses override. By default both are one hour, so a cached list is served without any
 * refresh until it expires. The result also keeps the Response it is delivered in, set right after
 * that response is created.
 */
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.JsonParsing;
import video.lumi.api.LumiApi;
import video.lumi.api.data.User;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A GET for a list of users ({"users": [user...]}), e.g. a user search. It takes a path and a
 * query map, not a full URL. Subclasses tune the cache times.
 */
public class UsersRequest extends AuthorisedJsonRequest<UsersRequest.UsersResult> {

    /**
     * Extends CacheableResult, which lets the result hold the Response it came in;
     * parseNetworkResponse sets it.
     */
    public static class UsersResult extends CacheableResult {
        public final List<User> users;

        UsersResult(List<User> users) {
            this.users = users;
        }
    }

    private static final String noBody = null;

    public UsersRequest(Context context, String path, Map<String, String> query, final Listener<UsersResult> responseListener, final ErrorListener errorListener) {
        super(context, Method.GET, LumiApi.buildUrlWithQuery(path, query), noBody, responseListener, errorListener);
    }

    /**
     * Hard expiry of a cached list, in ms from the response.
     */
    protected long getCacheTtl() {
        // One hour by default, or 3600000 ms after parsing.
        return TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Soft expiry in ms from the response; after it a cached list is shown and then refreshed.
     */
    protected long getCacheSoftTtl() {
        // Defaults to the hard ttl, so without an override no soft refresh happens and the cached
        // list is returned alone until it expires.
        return getCacheTtl();
    }

    @Override
    protected Response<UsersResult> parseNetworkResponse(NetworkResponse response) {
        Response<UsersResult> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONArray usersArray = new JSONObject(json).getJSONArray("users");
            // Each element goes through parseUser, and one bad element fails the whole list.
            List<User> users = JsonParsing.parseArray(usersArray, UsersRequest::parseUser);
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // A no-cache or no-store answer gives no entry and is not cached.
            if (cacheEntry != null) {
                // Both expiries count from the same instant. With a soft ttl of 10 minutes and a
                // ttl of one hour, a cached list is served alone for 10 minutes and then served
                // while a refresh runs until the hour is up.
                long now = System.currentTimeMillis();
                cacheEntry.ttl = now + getCacheTtl();
                cacheEntry.softTtl = now + getCacheSoftTtl();
            }
            UsersResult res = new UsersResult(users);
            result = Response.success(res, cacheEntry);
            // Set after Response.success because the result needs the response object, which
            // exists only once it wraps the result.
            res.setResponse(result);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    /**
     * Has the (array, index) shape that JsonParsing.parseArray calls with; being package-private,
     * other requests in this package can pass it too.
     */
    static User parseUser(JSONArray usersArray, int index) throws JSONException {
        return User.parse(usersArray.getJSONObject(index));
    }
}
