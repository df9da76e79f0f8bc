/*
 * Fetches a list of topics through the shared interest-list logic, which reads the "topics" array
 * of the answer and caches it for ten minutes. parseList delegates the elements to
 * JsonParsing.parseTopics, the same reader the user suggestions use for a suggestion's topics.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import video.lumi.api.JsonParsing;
import video.lumi.api.data.Topic;

/**
 * A GET for a list of topics ({"topics": [topic...]}): the followed, popular or searched ones.
 * The cached copy of the followed topics is dropped by PostTopicFollowRequest.
 */
public class TopicsRequest extends InterestListRequest<Topic> {

    public TopicsRequest(Context context, String url, final Listener<List<Topic>> responseListener, final ErrorListener errorListener) {
        super(context, url, "topics", responseListener, errorListener);
    }

    @Override
    List<Topic> parseList(JSONArray array) throws JSONException {
        // A JSONException from any element fails the whole list.
        return JsonParsing.parseTopics(array);
    }
}
