package video.lumi.fragment.bricklist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.List;
import java.util.Map;

import video.lumi.LumiApplication;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest.BricksResult;
import video.lumi.pageaction.SavedSyncDb;

public class SavedBrickListCustomiser extends BrickListCustomiser {
    public SavedBrickListCustomiser(Context context, Object tag) {
        super(context, tag);
    }

    @Override
    public Request createRequest(Map<String, String> additionalParams, boolean scroll,
                                 Response.Listener<BricksResult> success,
                                 Response.ErrorListener failure) {
        SavedSyncDb syncDb = LumiApplication.getApplicationInstance().getSavedSyncDb();

        // items_per_page must be present and numeric. A missing or non-numeric value makes
        // parseInt throw NumberFormatException.
        Integer pageSize = Integer.parseInt(additionalParams.get("items_per_page"));
        String pageFrom = additionalParams.get("page_from");
        List<Brick> bricks = syncDb.loadBricks(pageSize, pageFrom);

        Brick[] result = bricks.toArray(new Brick[bricks.size()]);
        // The cursor for the next page is the last brick's recommended date. An empty page yields
        // null.
        String nextPage = bricks.isEmpty() ? null : bricks.get(bricks.size() - 1).getDateRecommended();

        // Served from the local database, with no request to return, so callers must accept null.
        // The answer is posted like a network reply: the list changes in a main-thread message of
        // its own, never between a change and the RecyclerView's notification of it.
        new Handler(Looper.getMainLooper()).post(() -> success.onResponse(new BricksResult(result, nextPage)));
        return null;
    }

    @Override
    public TimelineType getTimelineType() {
        return TimelineType.Saved;
    }
}
