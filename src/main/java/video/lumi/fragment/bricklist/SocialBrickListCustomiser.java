/*
 * Configures the social timeline for the shared brick list code. Requests go to the API's social
 * timeline call, rows are built by SocialBrickList, and bricks pass through unfiltered.
 */
package video.lumi.fragment.bricklist;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.List;
import java.util.Map;

import video.lumi.BrickListMerger.MergeListener;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest.BricksResult;

public class SocialBrickListCustomiser extends BrickListCustomiser {
    public SocialBrickListCustomiser(Context context, Object tag) {
        super(context, tag);
    }

    @Override
    public Request createRequest(Map<String, String> additionalParams, boolean scroll,
                                 Response.Listener<BricksResult> success,
                                 Response.ErrorListener failure) {
        // The scroll flag and the paging parameters are forwarded unchanged, and the API's request
        // is handed back to the caller.
        return getLumiApi().getSocialTimeline(scroll, additionalParams, success, failure);
    }

    @Override
    public TimelineType getTimelineType() {
        return TimelineType.Social;
    }

    @Override
    public BrickList createBrickList(MergeListener mergeListener) {
        // mergeListener is not used here.
        return new SocialBrickList();
    }

    @Override
    protected List<Brick> filterBricks(List<Brick> bricks) {
        // No filter applied
        return bricks;
    }
}
