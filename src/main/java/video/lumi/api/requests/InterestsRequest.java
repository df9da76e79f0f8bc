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

import video.lumi.api.JsonParsing;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A REST request for the interests (topics and sites) and some associated metrics of an
 * authenticated user.
 */
public class InterestsRequest extends AuthorisedJsonRequest<InterestsRequest.InterestsResult> {

    /**
     * Holds the result returned by the interests (topics and sites) endpoint. Acts as a struct.
     */
    public static class InterestsResult {
        /**
         * Both lists come from the required "topics" and "sites" arrays. A response lacking either
         * becomes a ParseError, never a result with a missing list.
         */
        public final List<Topic> topics;
        public final List<Site> sites;
        /**
         * readDuration and readCountMonth are 0 when the response omits them or holds a value
         * optInt cannot turn into an int.
         */
        public final int readDuration;
        public final int readCountMonth;

        /**
         * Constructs a new {@link InterestsResult} given the details.
         * @param topics    The topics of interest this account has.
         * @param sites     The sites of interest this account has.
         */
        InterestsResult(List<Topic> topics, List<Site> sites, int readDuration, int readCountMonth) {
            this.topics = topics;
            this.sites = sites;
            this.readDuration = readDuration;
            this.readCountMonth = readCountMonth;
        }

    }

    /**
     * The specific HTTP request body for interests (topics and sites).
     */
    //Does nothing for us.
    private static final String requestBody = null;

    /**
     * Hard expiry of the cached interests: 100 days is 8,640,000,000 ms. Until then a cached copy
     * can still be shown while a refresh runs.
     */
    public static final long cacheTtl = TimeUnit.DAYS.toMillis(100);  // long time!

    /**
     * The time after which a cache entry is considered stale. Forces revalidation.
     */
    public static final long cacheSoftTtl = TimeUnit.MINUTES.toMillis(1);

    /**
     * Constructs a new {@link InterestsRequest} that represents a pending GET request. Passes the
     * supplied {@code responseListener} to the superclass as a listener for the specific response
     * and also passes {@code errorListener} as a listener for erroneous responses.
     *
     * @param context          An Android Context to perform the request in
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public InterestsRequest(Context context, final Listener<InterestsResult> responseListener, final ErrorListener errorListener) {
        // GET with no body. The built URL is also the key under which Volley caches the result.
        super(context, Method.GET, LumiApi.buildUrlWithQuery("/1/user/me/interests", null), requestBody, responseListener, errorListener);
    }

    /**
     * Handles a response to a specific HTTP request and determines whether the request
     * was successful by checking the validity of the returned string. Converts the {@code response}
     * into a JSONObject first. Extracts the following data from it:
     * <ol>
     *     <li>The list of topics.</li>
     *     <li>The list of sites.</li>
     *     <li>The read duration and the read count of the month, 0 if absent.</li>
     * </ol>
     * Then constructs a new {@link Response} with an {@link InterestsResult} along with cache
     * information in the form of a {@link Cache.Entry} with a TTL of {@link #cacheTtl}.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing an {@link InterestsResult} or an error
     */
    @Override
    protected Response<InterestsResult> parseNetworkResponse(NetworkResponse response) {
        // Parsing runs before the cache entry is built, so a malformed body ends as an error
        // response, which carries no cache entry and is never stored.
        Response<InterestsResult> repsonseWrapper;
        try {
            //Obtain the JSON
            String stringResponse = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // new String throws UnsupportedEncodingException when the charset named by the headers
            // is unknown. That and any JSONException both become a ParseError.
            JSONObject jsonForm = new JSONObject(stringResponse);
            JSONArray topicsArray = jsonForm.getJSONArray("topics");
            JSONArray sitesArray = jsonForm.getJSONArray("sites");
            // Map the JSON array to a list of Topic
            List<Topic> topics = JsonParsing.parseTopics(topicsArray);
            // Same for Sites
            List<Site> sites = JsonParsing.parseArray(sitesArray, InterestsRequest::parseSite);
            int readDuration = jsonForm.optInt("readDuration", 0);
            int readCountMonth = jsonForm.optInt("readCountMonth", 0);
            InterestsResult interests = new InterestsResult(topics, sites, readDuration, readCountMonth);
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            // Volley TTLs are absolute epoch times. A response at T gives softTtl = T + 60,000 ms
            // and ttl = T + 8,640,000,000 ms. For the first minute the cache answers alone; after
            // that the cached data is delivered and then refreshed from the network. A no-cache or
            // no-store answer gives no entry and is not cached.
            if (cacheEntry != null) {
                long now = System.currentTimeMillis();
                cacheEntry.ttl = now + cacheTtl;
                cacheEntry.softTtl = now + cacheSoftTtl;
            }

            repsonseWrapper = Response.success(interests, cacheEntry);
        } catch (UnsupportedEncodingException e) {
          repsonseWrapper = Response.error(new ParseError(e));
        } catch (JSONException je) {
          repsonseWrapper = Response.error(new ParseError(je));
        }
        return repsonseWrapper;
    }

    /**
     * Parses the site at {@code index} of {@code siteArray} using {@link SitesRequest}.
     */
    static Site parseSite(JSONArray siteArray, int index) throws JSONException {
        // getJSONObject throws JSONException when the element at index is not an object.
        return SitesRequest.siteFromJson(siteArray.getJSONObject(index));
    }

}
