package video.lumi.fragment.bricklist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import video.lumi.BrickListMerger;
import video.lumi.LumiApplication;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;

/**
 * Pages bricks in through the customiser's request and merges them into the BrickList. Change
 * notifications run on the main thread.
 */
public class BrickListRecyclerAdapter extends RecyclerView.Adapter<BrickViewHolder> implements BrickListMerger.MergeListener {

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final Activity mActivity;
    private final BrickListFragment mFragment;
    /**
     * While this is true, fetch ignores new calls, including fetchFirstPage. Only a network
     * response or a failure clears it.
     */
    private volatile boolean mWaitingForNextPage = false;

    private BrickListCustomiser mCustomiser;

    private String mNextPageIdentifier = null;

    private Map<String, String> mRequestParams = new HashMap<>();
    private BrickList bricks;
    private boolean mEndReached = false;

    private final ImageManager mImageManager;

    public BrickListRecyclerAdapter(Activity activity, BrickListFragment fragment, BrickListCustomiser customiser) {
        mActivity = activity;
        mFragment = fragment;
        // With a null customiser, bricks stays null, and getItemCount and the other list calls
        // throw until setCustomiser is called.
        if (customiser != null) {
            setCustomiser(customiser);
        }
        mImageManager = LumiApplication.getApplicationInstance().getImageManager();
    }

    @Override
    public int getItemViewType(int position) {
        return bricks.getType(position);
    }

    @Override
    public BrickViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return bricks.createViewHolder(parent, viewType, mActivity, mImageManager, this,
                getTimelineType());
    }

    @Override
    public void onBindViewHolder(BrickViewHolder viewHolder, int position) {
        bricks.bindViewHolder(viewHolder, position);
        prefetchImages(position);
        maybeFetchNextPage(position);
    }

    @Override
    public int getItemCount() {
        return bricks.size();
    }

    public TimelineType getTimelineType() {
        return mCustomiser.getTimelineType();
    }

    protected String getLogTag() {
        return "BLRA-" + (mCustomiser != null ? mCustomiser.getTimelineType().type : "notYetCustomised");
    }

    private Map<String, String> createDefaultParams() {
        Map<String, String> params = new HashMap<>();
        params.put("items_per_page", String.valueOf(20));
        return params;
    }

    public void fetchFirstPage() {
        fetch(createDefaultParams());
    }

    public void fetchNextPage() {
        mFragment.hideError();
        Map<String, String> params = createDefaultParams();
        // This is null if no page with bricks has been received yet.
        params.put("page_from", mNextPageIdentifier);

        fetch(params);
    }

    private void fetch(Map<String, String> params) {
        if (!mWaitingForNextPage) {
            mWaitingForNextPage = true;
            Log.d(getLogTag(), "Fetching bricks: " + params);
            mRequestParams = params;
            mFragment.beginRefresh();
            mCustomiser.createRequest(params, true, (result) -> {
                        final Brick[] newBricks = result.getBricks();

                        final String cacheOrNetwork = (result.isFromCache() ? "cache" : "network");
                        Log.d(getLogTag(),
                                "Received " + newBricks.length + " bricks from " + cacheOrNetwork);

                        if (newBricks.length == 0) {
                            Log.d(getLogTag(), "No more results.");
                            // A cached reply leaves the guard set, so a later network reply is
                            // still accepted. Only that reply marks the end.
                            if (!result.isFromCache()) {
                                mEndReached = true;
                                mWaitingForNextPage = false;
                                mFragment.onLoadFinished();
                            }
                            return;
                        }

                        // Keeps the smallest next-page identifier by string order. For example,
                        // after "b", an identifier of "a" replaces it, but "c" does not.
                        if (mNextPageIdentifier == null ||
                                result.getNextPage().compareTo(mNextPageIdentifier) < 0) {
                            mNextPageIdentifier = result.getNextPage();
                            Log.d(getLogTag(), "Updated next page identifier to " + mNextPageIdentifier);
                        }

                        final List<Brick> filteredBricks = mCustomiser.filterBricks(Arrays.asList(result.getBricks()));
                        Log.d(getLogTag(), "Bricks left after filtering: " + filteredBricks.size());
                        // Merge new bricks and notify of changes
                        BrickListMerger.merge(bricks.getBricks(), filteredBricks, this);

                        // As with empty pages, only a network reply releases the guard and ends
                        // the loading state.
                        if (!result.isFromCache()) {
                            mFragment.hideError();
                            mWaitingForNextPage = false;
                            mFragment.onLoadFinished();
                        }
                    },
                    this::onRequestFailed);
        }
    }

    final void onRequestFailed(VolleyError error) {
        Log.w(getLogTag(), "Failed to get " + getTimelineType().toString() + " bricks.", error);
        mFragment.onError(error);
        // Clearing the guard without setting mEndReached lets the next bind near the end retry the
        // fetch.
        mWaitingForNextPage = false;
    }

    public void onBrickRemoved(Brick brick) {
        Integer position = bricks.removeBrick(brick);
        // The result is null when the brick was not in the list, and then nothing is notified.
        if (position != null) {
            notifyItemRemoved(position);
        }
    }

    private void prefetchImages(int position) {
        // Get the positions of the previous and next few bricks and grab their image URLs
        int prevPosition = Math.max(position - 4, 0);
        int nextPosition = Math.min(position + 4, getItemCount() - 1);

        for (int morePos = prevPosition; morePos <= nextPosition; morePos++) {
            if (morePos == position) {
                continue;
            }
            Brick newBrick = bricks.getBrick(morePos);
            if (newBrick != null) {
                // Check which image URLs this brick has and preload them
                if (newBrick.hasImage()) {
                    mImageManager.preloadImage(newBrick.getImageUrl(), 1.0F);
                } else if (newBrick.hasVideo()) {
                    mImageManager.preloadImage(newBrick.getVideoImageUrl(), 1.0F);
                }
            }
        }
    }

    private void maybeFetchNextPage(int position) {
        // This triggers on the last four positions. With 20 items, positions 16 to 19 trigger it.
        // Repeated binds are absorbed by the fetch guard.
        if (position > (getItemCount() - 5) && !mEndReached) {
            // We're at the end of this page, fetch the next one!
            fetchNextPage();
        }
    }

    public void setCustomiser(BrickListCustomiser customiser) {
        mCustomiser = customiser;
        // Replacing the customiser discards the current bricks and sends no change notification.
        bricks = mCustomiser.createBrickList(this);
    }

    /**
     * Tells the RecyclerView that an item has been inserted.
     *
     * @param insertPosition the insertion position of the notification
     */
    final void insertItem(int insertPosition) {
        notifyItemInserted(insertPosition);
    }

    /**
     * Called by the merger when a brick has been inserted into the brick list;
     * the notification runs on the main thread.
     *
     * @param insertPosition the insertion position of the notification
     */
    @Override
    public void onInserted(int insertPosition) {
        // Keeps the RecyclerView notification on the main thread whatever thread the merger calls
        // from.
        notifyOnMainThread(() -> insertItem(insertPosition));
    }

    /**
     * Tells the RecyclerView that a range of items has been inserted.
     *
     * @param start for a given index of where insertions should occur.
     * @param count The number of items being inserted.
     */
    final void insertItemRange(int start, int count) {
        notifyItemRangeInserted(start, count);
    }

    /**
     * Called by the merger when a range of bricks has been added to the brick list;
     * the notification runs on the main thread.
     *
     * @param nextStart the next insertion position of the notification
     * @param count     number of positions that have been inserted
     */
    @Override
    public void onAppended(int nextStart, int count) {
        notifyOnMainThread(() -> insertItemRange(nextStart, count));
    }

    /**
     * Tells the RecyclerView that an item has moved from one position to another.
     *
     * @param fromPosition the previous adapter position of the item
     * @param toPosition   the new adapter position of the item.
     */
    final void moveItem(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

   /**
     * @param fromPosition the previous adapter position of the item
     * @param toPosition   the new adapter position of the item
     */
    @Override
    public void onMoved(int fromPosition, int toPosition) {
        notifyOnMainThread(() -> moveItem(fromPosition, toPosition));
    }

    /**
     * On the main thread the change is told at once: the list has already changed, and a layout
     * between the change and a posted notification would find holders that no longer match it.
     * Other threads post the notification to the main thread.
     */
    private void notifyOnMainThread(Runnable notification) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notification.run();
        } else {
            mMainThreadHandler.post(notification);
        }
    }
}
