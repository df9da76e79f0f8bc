package video.lumi.slidingpanel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import video.lumi.view.viewholder.LikesPanelViewHolder;
import video.lumi.view.viewholder.NoResultsViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder$ListItem;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Uses the same view types as the comment adapter: 0 is a like row and 1 is a message row.
 */
class SlidingUpPanelFragment$LikePanelAdapter extends SimpleRecyclingAdapter {
    private final Activity activity;

    /**
     * Rows are shown exactly as the caller supplies them.
     */
    public SlidingUpPanelFragment$LikePanelAdapter(Activity activity, List<RecyclingViewHolder$ListItem> items) {
        super(items);
        this.activity = activity;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public RecyclingViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                // Every like row gets the fixed tag "follow likes".
                return new LikesPanelViewHolder(
                        LikesPanelViewHolder.createView(inflater, parent),
                        activity,
                        "follow likes");
            case 1:
                return new NoResultsViewHolder(NoResultsViewHolder.inflate(inflater, parent), activity);
            // Any view type other than 0 or 1 fails fast.
            default:
                throw new RuntimeException("Invalid view type");
        }
    }
}
