/*
 * Loads the like, share and comment counts and the reaction list of one page into an immutable
 * ReactionsData. The request is an authorised GET with no body, and its parsed result goes to the
 * listener given to the constructor. An undecodable charset or malformed JSON gives a ParseError
 * instead of a partial result.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.data.Reaction;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A GET for the counts and reactions of one page. Brick.updateFromReactions applies the result.
 */
public class ReactionsRequest extends AuthorisedJsonRequest<ReactionsRequest.ReactionsData> {

    /**
     * Immutable snapshot of one response; reactions holds only the entries that parsed.
     */
    public static class ReactionsData {
        public final int globalLikeCount;
        public final int shareCount;
        public final int globalCommentCount;
        public final ArrayList<Reaction> reactions;

        ReactionsData(int globalLikeCount, int shareCount, int globalCommentCount, ArrayList<Reaction> reactions) {
            this.globalLikeCount = globalLikeCount;
            this.shareCount = shareCount;
            this.globalCommentCount = globalCommentCount;
            this.reactions = reactions;
        }
    }

    private static final String noBody = null;

    /**
     * The url is used exactly as passed.
     */
    public ReactionsRequest(Context context, String url, final Listener<ReactionsData> responseListener, final ErrorListener errorListener) {
        super(context, Method.GET, url, noBody, responseListener, errorListener);
    }

    /**
     * The counts default to 0; "reactions" is required. Reactions that Reaction.parse rejects with
     * null are dropped. Nothing is cached, so each call shows the current counts.
     */
    @Override
    protected Response<ReactionsData> parseNetworkResponse(NetworkResponse response) {
        Response<ReactionsData> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject body = new JSONObject(json);
            JSONArray reactionsArray = body.getJSONArray("reactions");
            // Sized to the array length as an upper bound; it ends up shorter when entries are
            // dropped.
            ArrayList<Reaction> reactions = new ArrayList<>(reactionsArray.length());
            for (int i = 0; i < reactionsArray.length(); i++) {
                // getJSONObject throws if an element is not an object, which fails the whole
                // response instead of skipping that element.
                Reaction reaction = Reaction.parse(reactionsArray.getJSONObject(i));
                if (reaction != null) {
                    reactions.add(reaction);
                }
            }
            // Counts that are missing or not numeric become 0, so {"reactions": []} yields 0, 0, 0
            // and an empty list.
            ReactionsData data = new ReactionsData(body.optInt("globalLikeCount", 0),
                    body.optInt("shareCount", 0), body.optInt("globalCommentCount", 0), reactions);
            result = Response.success(data, null);
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
