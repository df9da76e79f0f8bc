/*
 * Base for the per-timeline settings of a brick list. It holds a context and an API client created
 * for the given owner, supplies a plain BrickList, and drops bricks that the dismiss database
 * marks as dismissed. Subclasses supply the timeline type and build the Volley request for a page
 * of bricks.
 */
package video.lumi.fragment.bricklist;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import video.lumi.BrickListMerger;
import video.lumi.LumiApplication;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest.BricksResult;
import video.lumi.pageaction.DismissSyncDb;

public abstract class BrickListCustomiser {
    private final Context mContext;
    private final LumiApi mLumiApi;

    protected BrickListCustomiser(Context context, Object owner) {
        mContext = context;
        mLumiApi = LumiApplication.getApplicationInstance().createApiWithOwner(mContext, owner);
    }

    /**
     * The merge listener is not used here; a subclass can override this to return a list that uses
     * it.
     */
    public BrickList createBrickList(BrickListMerger.MergeListener mergeListener) {
        return new BrickList();
    }

    protected final Context getContext() {
        return mContext;
    }

    protected final LumiApi getLumiApi() {
        return mLumiApi;
    }

    protected List<Brick> filterBricks(List<Brick> bricks) {
        DismissSyncDb dismissSyncDb = LumiApplication.getApplicationInstance().getDismissSyncDb();
        // Filtering needs the dismiss database; without it the call throws rather than returning
        // the bricks unfiltered.
        if (dismissSyncDb == null) {
            throw new IllegalStateException("Sync adapter is null.");
        }
        List<Brick> newList = new ArrayList<>();
        for (Brick brick : bricks) {
            if (!dismissSyncDb.isDismissed(brick)) {
                newList.add(brick);
            }
        }
        return newList;
    }

    public abstract TimelineType getTimelineType();

    public abstract Request createRequest(Map<String, String> params, boolean includeCookie,
                                          Response.Listener<BricksResult> listener,
                                          Response.ErrorListener errorListener);
}
