/*
 * Deletes one comment by sending a delete action with the comment id to the page's comments URL.
 * The authorised POST, the cache invalidation and the true result come from
 * GenericAuthorisedPostRequest.
 */
package video.lumi.api.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;

public class DeleteCommentRequest extends GenericAuthorisedPostRequest {
    public DeleteCommentRequest(Context context, String pageId, int commentId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(context, LumiApi.buildUrl("/1/page/" + pageId + "/comments"), buildDeleteBody(commentId), listener, errorListener);
    }

    private static JSONObject buildDeleteBody(int commentId) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "delete");
            body.put("id", commentId);
        } catch (JSONException e) {
            // On a JSONException the error is only logged, and the partly built body is still
            // returned and sent.
            Log.e("DeleteCommentRequest", "Error whilst creating the JSON object.", e);
        }

        return body;
    }

}
