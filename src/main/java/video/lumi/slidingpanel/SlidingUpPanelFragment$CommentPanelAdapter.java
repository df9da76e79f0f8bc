package video.lumi.slidingpanel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Comment;
import video.lumi.view.viewholder.CommentPanelViewHolder;
import video.lumi.view.viewholder.NoResultsViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder$ListItem;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Row view type 0 is a comment and type 1 is a single message row (loading or empty).
 * isShowingNoResults and updateComments rely on this split.
 */
class SlidingUpPanelFragment$CommentPanelAdapter extends SimpleRecyclingAdapter {
    final SlidingUpPanelFragment fragment;
    private final Activity activity;
    private final LumiApi api;
    private final LumiApi secondApi;
    private boolean dataLoaded;
    private Brick brick;
    /**
     * -1 means no position is selected.
     */
    private int selectedPosition = -1;

    SlidingUpPanelFragment$CommentPanelAdapter(SlidingUpPanelFragment fragment, Activity activity, LumiApi authenticatedApi, LumiApi apiWithKey) {
        super(Collections.singletonList(new RecyclingViewHolder$ListItem(1, fragment.getString(R.string.loading))));
        this.fragment = fragment;
        this.activity = activity;
        this.api = authenticatedApi;
        this.secondApi = apiWithKey;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    /**
     * Comment holders capture brick and selectedPosition when created, so later setBrick or
     * setSelectedPosition calls do not reach holders already built. Unknown view types throw.
     */
    public RecyclingViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new CommentPanelViewHolder(
                        CommentPanelViewHolder.createView(inflater, parent),
                        activity, api, secondApi, fragment,
                        brick, selectedPosition);
            case 1:
                return new NoResultsViewHolder(NoResultsViewHolder.inflate(inflater, parent), activity);
            default:
                throw new RuntimeException("Invalid view type");
        }
    }

    void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    void setBrick(Brick brick) {
        this.brick = brick;
        resetToPlaceholder();
    }

    boolean isShowingNoResults() {
        // True for an empty list or a lone type-1 message row.
        return items.isEmpty() ||
                items.size() == 1 && getItemViewType(0) == 1;
    }

    void updateComments(List<RecyclingViewHolder$ListItem> listItems) {
        // Set even when listItems is empty, so an empty page still counts as loaded.
        dataLoaded = true;
        if (!listItems.isEmpty()) {
            // Replace the placeholder row, otherwise append to the loaded comments
            if (isShowingNoResults()) {
                setItems(listItems);
            } else {
                addItems(listItems);
            }
        }
    }

    boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Falls back to epoch time (Date(0)) when there are no comments or the last value is null.
     * Otherwise the last row's value must be a Comment or the cast fails.
     */
    Date getLastCommentDate() {
        if (isShowingNoResults()) {
            return new Date(0);
        }
        Comment comment = (Comment) items.get(items.size() - 1).value;
        return comment == null ? new Date(0) : comment.date;
    }

    private void resetToPlaceholder() {
        setItems(Collections.singletonList(new RecyclingViewHolder$ListItem(1, fragment.getString(R.string.loading))));
        // Cleared after the placeholder is set, so a new brick starts unloaded.
        dataLoaded = false;
    }

    /**
     * Leaves dataLoaded unchanged.
     */
    void showEmpty() {
        setItems(Collections.singletonList(new RecyclingViewHolder$ListItem(1, fragment.getString(R.string.empty))));
    }
}
