/*
 * Base for the authorised GETs whose answer is one JSON object holding a single named array. The
 * subclass fixes the array's key and turns its elements into items through parseList, and
 * parseNetworkResponse wraps the list in a Volley response with a fixed ten-minute cache lifetime.
 * The constructor always sends no body. A charset or JSON failure while reading becomes a
 * ParseError rather than an exception.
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A GET for a list of topics or sites ({key: [item...]}), cached for ten minutes.
 */
abstract class InterestListRequest<T> extends AuthorisedJsonRequest<List<T>> {

    private static final String noBody = null;
    /**
     * Ten minutes, or 600000 ms, added to the clock at parse time instead of taking the lifetime
     * from the server's headers.
     */
    private static final long cacheDuration = TimeUnit.MINUTES.toMillis(10);

    /**
     * Name of the array inside the response object, such as "topics" or "sites"; if the key is
     * missing, getJSONArray throws and the request fails.
     */
    private final String key;

    /**
     * The url is used exactly as passed.
     */
    InterestListRequest(Context context, String url, String key, final Listener<List<T>> responseListener, final ErrorListener errorListener) {
        super(context, Method.GET, url, noBody, responseListener, errorListener);
        this.key = key;
    }

    /**
     * Called on Volley's worker thread with the array found under key; a JSONException thrown here
     * fails the whole request.
     */
    abstract List<T> parseList(JSONArray array) throws JSONException;

    @Override
    protected Response<List<T>> parseNetworkResponse(NetworkResponse response) {
        Response<List<T>> result;
        try {
            // Decodes the bytes with the charset named in Content-Type, or Volley's default when
            // none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            List<T> items = parseList(new JSONObject(json).getJSONArray(key));
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // softTtl equal to ttl: a cached list is answered alone for ten minutes, never twice.
            // A no-cache or no-store answer gives no entry and is not cached.
            if (cacheEntry != null) {
                cacheEntry.ttl = System.currentTimeMillis() + cacheDuration;
                cacheEntry.softTtl = cacheEntry.ttl;
            }
            result = Response.success(items, cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
