/*
 * Supplies the request and the timeline type that a brick list uses to show one user's likes.
 */
package video.lumi.fragment.bricklist;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

import video.lumi.api.TimelineType;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.BricksRequest;

/**
 * Customises a BrickList to display the Likes timeline.
 */
public class LikesBrickListCustomiser extends BrickListCustomiser {

    /**
     * The user whose likes are fetched; passed unchanged into each request.
     */
    private UserRef user;

    public LikesBrickListCustomiser(Context context, Object tag, UserRef user) {
        super(context, tag);
        this.user = user;
    }

    @Override
    public Request createRequest(Map<String, String> parameters, boolean isRefresh,
                                 Response.Listener<BricksRequest.BricksResult> listener,
                                 Response.ErrorListener errorListener) {
        // The paging or refresh parameters go straight to the API call along with the stored user.
        return getLumiApi().getLikesTimeline(getContext(), user, parameters, listener, errorListener);
    }

    @Override
    public TimelineType getTimelineType() {
        // Likes is one of the two types for which BrickViewHolder shows only the like button.
        return TimelineType.Likes;
    }

}
