/*
 * Invalidates entries in the shared Volley cache of the application's request queue, computing
 * keys the way Volley's getCacheKey does. It also offers a helper that removes one query parameter
 * from a URL. Every cache call goes through getCache(), so the application instance and its
 * request queue must exist first.
 */
package video.lumi.api;

import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Request.Method;

import video.lumi.LumiApplication;

/**
 * Drops entries from the application's Volley cache, so that the next read goes to the network.
 */
public class VolleyCacheUtils {

    /**
     * Drops the request's own entry. The code was written for a Volley whose cache key was the
     * URL alone; Volley 1.2.1 puts the method in front of it for other methods than GET, so the
     * entry under the URL (the cached GET of the resource a POST or PUT changed) is dropped too.
     */
    public static void invalidateRequest(Request<?> request) {
        Cache cache = getCache();
        cache.remove(request.getCacheKey());
        // For a GET request this removes the same key twice, which has no further effect. For a
        // POST (method 1) to u, the keys removed are "1-u" and then "u".
        cache.remove(cacheKey(Method.GET, request.getUrl()));
    }

    /**
     * Drops the entry that a plain request with this method and URL is cached under.
     */
    public static void invalidateCache(int method, String url) {
        getCache().remove(cacheKey(method, url));
    }

    /**
     * Removes every occurrence of the query parameter name from url, keeping the other parameters
     * in their order. A url without that parameter is returned unchanged.
     */
    public static String stripQueryParameter(String name, String url) {
        // E.g. name "t" on "/a?x=1&t=2&y=3&t=4" gives "/a?x=1&y=3".
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter(name) == null) {
            return url;
        }
        // Values are decoded by getQueryParameters and re-encoded by appendQueryParameter, so the
        // escaping in the result may differ from the input.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (key.equals(name)) continue;
            for (String value : uri.getQueryParameters(key)) {
                builder.appendQueryParameter(key, value);
            }
        }
        return builder.toString();
    }

    /**
     * The key Volley's Request.getCacheKey gives: the URL for GET, else method + "-" + URL.
     */
    private static String cacheKey(int method, String url) {
        // E.g. method 0 (GET) with "u" gives "u", and method 2 (PUT) gives "2-u".
        return method == Method.GET ? url : method + "-" + url;
    }

    private static Cache getCache() {
        return LumiApplication.getApplicationInstance().getRequestQueue().getCache();
    }
}
