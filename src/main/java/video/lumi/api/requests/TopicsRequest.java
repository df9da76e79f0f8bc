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
import video.lumi.api.data.Topic;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A GET for a list of topics ({"topics": [topic...]}): the followed, popular or searched ones.
 * The cached copy of the followed topics is dropped by PostTopicFollowRequest.
 */
public class TopicsRequest extends AuthorisedJsonRequest<List<Topic>> {

    private static final String noBody = null;
    private static final long cacheDuration = TimeUnit.MINUTES.toMillis(10);

    /**
     * The url is used exactly as passed.
     */
    public TopicsRequest(Context context, String url, final Listener<List<Topic>> responseListener, final ErrorListener errorListener) {
        super(context, Method.GET, url, noBody, responseListener, errorListener);
    }

    @Override
    protected Response<List<Topic>> parseNetworkResponse(NetworkResponse response) {
        Response<List<Topic>> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            List<Topic> topics = JsonParsing.parseTopics(new JSONObject(json).getJSONArray("topics"));
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // softTtl equal to ttl: a cached list is answered alone for ten minutes, never twice.
            cacheEntry.ttl = System.currentTimeMillis() + cacheDuration;
            cacheEntry.softTtl = cacheEntry.ttl;
            result = Response.success(topics, cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
