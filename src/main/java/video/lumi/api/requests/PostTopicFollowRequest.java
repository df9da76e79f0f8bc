package video.lumi.api.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.Topic;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A request to either follow or unfollow the specified topics. Returns true in
 * the {@link Response} if the request was successful (based on the status code returned) or a
 * {@link com.android.volley.VolleyError} otherwise.
 */
public class PostTopicFollowRequest extends AuthorisedJsonRequest<Boolean> {
    /**
     * Action corresponding to a follow of the given topics.
     */
    private final static String followAction = "follow";
    /**
     * Action corresponding to an unfollow of the given topics.
     */
    private final static String unfollowAction = "unfollow";

    /**
     * Constructs a new {@link PostTopicFollowRequest} that represents the intent to update
     * the topics followed by the user.
     *
     * @param context          An Android Context to perform the request in
     * @param follow           True if the request is to follow the specified item, false
     *                         otherwise.
     * @param topics           The topics to be followed/unfollowed.
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PostTopicFollowRequest(Context context, boolean follow, final List<Topic> topics, final Listener<Boolean> responseListener, final ErrorListener errorListener) {
        // Body example: unfollowing two topics sends {"action":"unfollow","topics":[id1,id2]},
        // with their ids in list order. An empty list sends an empty array.
        super(context, Method.POST, LumiApi.buildUrlWithQuery("/1/user/me/topics", null), buildTopicFollowJson(follow, topics).toString(), responseListener, errorListener);

        // The reply to this POST is not stored.
        setShouldCache(false);
    }

    /**
     * Builds and returns a {@link JSONObject} representing the request to follow
     * or unfollow the supplied topics.
     *
     * @param follow   Whether or not the request is to follow (true) or unfollow (false) the
     *                 given topics.
     * @param toInform The topics to be followed/unfollowed.
     * @return A JSONObject containing the required action and items.
     */
    private static JSONObject buildTopicFollowJson(boolean follow, final List<Topic> toInform) {
        // On a JSONException the error is only logged, and the partly built object is still
        // returned.
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("action", follow ? followAction : unfollowAction);
            JSONArray data = new JSONArray();
            // Ids keep the list order; duplicates are sent as given.
            for (Topic topic : toInform) {
                data.put(topic.getId());
            }
            jsonResponse.put("topics", data);
        } catch (JSONException e) {
            Log.e("PostTopicFollowRequest", "Error whilst creating the JSON object.", e);
        }

        return jsonResponse;
    }

    /**
     * Invalidates the cache of this specific response and returns true.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing a {@link Boolean} or a {@link com.android.volley.VolleyError}
     */
    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Only this request's own entry is dropped. Volley hands only 2xx replies to this method,
        // and the body is ignored.
        VolleyCacheUtils.invalidateRequest(this);
        // The entry parsed from the headers is not stored, because setShouldCache(false) was
        // called.
        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
    }
}
