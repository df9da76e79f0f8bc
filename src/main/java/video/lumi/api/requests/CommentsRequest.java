/*
 * Fetches a page's comments with an authorised GET, turns the comments array into Comment objects
 * and caches the reply for one second. Parsing is all or nothing: one malformed comment or missing
 * date fails the whole list with a ParseError.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Comment;
import video.lumi.auth.AuthorisedJsonRequest;
import video.lumi.utils.BrickUtils;

public class CommentsRequest extends AuthorisedJsonRequest<List<Comment>> {

    private static final String noBody = null;

    /**
     * This measures the amount of time we want to store the comments for - (in milliseconds)
     */
    private static final long cacheDuration = TimeUnit.SECONDS.toMillis(1);

    public CommentsRequest(Context context, String pageId, Response.Listener<List<Comment>> listener, Response.ErrorListener errorListener) {
        // The pageId is inserted into the path as given.
        super(context, Method.GET, LumiApi.buildUrl("/1/page/" + pageId + "/comments"), noBody, listener, errorListener);
    }

    @Override
    protected Response<List<Comment>> parseNetworkResponse(NetworkResponse response) {
        Response<List<Comment>> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject body = new JSONObject(json);
            // A missing comments key throws here and ends as a ParseError.
            JSONArray commentsArray = body.getJSONArray("comments");
            List<Comment> comments = parseComments(commentsArray);
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            long now = System.currentTimeMillis();
            // Both TTLs are one second: a repeat within that second is answered from cache, and
            // anything older goes to the network. A no-cache or no-store answer gives no entry and
            // is not cached.
            if (cacheEntry != null) {
                // For example, with now = 5,000, both ttl and softTtl become 6,000.
                cacheEntry.ttl = now + cacheDuration;
                cacheEntry.softTtl = now + cacheDuration;
            }
            result = Response.success(comments, cacheEntry);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    private List<Comment> parseComments(JSONArray comments) throws JSONException {
        // Presized to the array length. An empty array gives an empty list, not an error.
        List<Comment> result = new ArrayList<>(comments.length());
        for (int i = 0; i < comments.length(); i++) {
            JSONObject jsonObject = comments.getJSONObject(i);
            // Throws if the element is not an object or has no user object. The JSONException is
            // not caught per item, so it fails the whole response.
            JSONObject user = jsonObject.getJSONObject("user");
            Date date = BrickUtils.parseDate(jsonObject.getString("date"));

            // When BrickUtils.parseDate gives null, a JSONException is thrown, so this case ends
            // as the same ParseError as other bad JSON.
            if (date == null) {
                throw new JSONException("No date supplied for the comment.");
            }
            // The comment id and the user id are read with getInt, and the text and user name with
            // getString. A missing field fails the list.
            Comment comment = new Comment(jsonObject.getInt("id"),
                    jsonObject.getString("comment"),
                    user.getInt("id"),
                    user.getString("name"),
                    date);
            result.add(comment);
        }
        return result;
    }

}
