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

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.JsonParsing;
import video.lumi.api.data.Site;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A GET for a list of sites ({"sites": [site...]}): the followed, popular or searched ones. The
 * cached copy of the followed sites is dropped by PostSiteFollowRequest.
 */
public class SitesRequest extends AuthorisedJsonRequest<List<Site>> {

    private static final String noBody = null;
    private static final long cacheDuration = TimeUnit.MINUTES.toMillis(10);

    /**
     * The url is used exactly as passed.
     */
    public SitesRequest(Context context, String url, final Listener<List<Site>> responseListener, final ErrorListener errorListener) {
        super(context, Method.GET, url, noBody, responseListener, errorListener);
    }

    @Override
    protected Response<List<Site>> parseNetworkResponse(NetworkResponse response) {
        Response<List<Site>> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            List<Site> sites = JsonParsing.parseArray(new JSONObject(json).getJSONArray("sites"), InterestsRequest::parseSite);
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // softTtl equal to ttl: a cached list is answered alone for ten minutes, never twice.
            cacheEntry.ttl = System.currentTimeMillis() + cacheDuration;
            cacheEntry.softTtl = cacheEntry.ttl;
            result = Response.success(sites, cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    /**
     * Reads {"url": str, "name": str|null, "priority": int (optional, 0)}.
     */
    public static Site siteFromJson(JSONObject json) throws JSONException {
        return new Site(json.getString("url"), json.isNull("name") ? null : json.getString("name"),
                json.optInt("priority", 0));
    }
}
