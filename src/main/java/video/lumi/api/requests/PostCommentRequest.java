package video.lumi.api.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;

/**
 * A request to POST a comment to an existing article id.
 */
public class PostCommentRequest extends GenericAuthorisedPostRequest {

    /**
     * The URI of the REST service.
     */
    private static final String baseAddComment = "/1/page/";

    /**
     * Constructs a new {@link PostCommentRequest} that represents the intent to add a comment to an article.
     *
     * @param context          An Android Context to perform the request in
     * @param articleId        The id of the specific existing page to add the comment to
     * @param text             The text of the comment
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PostCommentRequest(Context context, final String articleId, final String text, final Listener<Boolean> responseListener, final ErrorListener errorListener) {
        // articleId is inserted into the path unencoded; for example "42" gives
        // /1/page/42/comments. It must not contain '/', '?' or '#'.
        super(context, LumiApi.buildUrl(baseAddComment + articleId + "/comments"), buildCommentJson(text), responseListener, errorListener);
    }

    /**
     * Builds a {@link JSONObject} in the format expected for POSTing content for addition to a page.
     *
     * @param text The text of the comment.
     * @return A JSONObject with the parameters supplied.
     */
    private static JSONObject buildCommentJson(String text) {
        JSONObject commentObject = new JSONObject();
        // A JSONException is only logged, and the object built so far is still returned. A null
        // text leaves out the "comment" key.
        try {
            commentObject.put("action", "comment");
            commentObject.put("comment", text);
        } catch (JSONException e) {
            Log.e("PostCommentRequest", "Error whilst creating the JSON object.", e);
        }
        return commentObject;
    }
}
