package video.lumi.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import video.lumi.R;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.view.viewholder.HeaderViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder$ListItem;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Adapter for the timeline dashboard list. View types 0 to 7 each map to one holder class in
 * createRecyclingViewHolder.
 */
class TimelineDashboardItemAdapter extends SimpleRecyclingAdapter {
    private final Activity mActivity;
    private final ImageManager imageManager;
    private final InterestController interestController;
    private final boolean openOnClick;

    public TimelineDashboardItemAdapter(Activity activity, ImageManager imageManager,
                                        InterestController interestController,
                                        List<RecyclingViewHolder$ListItem> items,
                                        boolean openOnClick) {
        super(items);
        this.mActivity = activity;
        this.interestController = interestController;
        this.imageManager = imageManager;
        this.openOnClick = openOnClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecyclingViewHolder(parent, viewType);
    }

    /**
     * Any viewType outside 0..7 matches no case, so this returns null.
     */
    public RecyclingViewHolder createRecyclingViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclingViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                view = TimelineDashboardItemAdapter$AddButtonViewHolder.inflate(inflater, parent);
                viewHolder = new TimelineDashboardItemAdapter$AddButtonViewHolder(view, mActivity, interestController, imageManager);
                break;

            case 1:
                view = TimelineDashboardItemAdapter$TopicViewHolder.inflate(inflater, parent);
                viewHolder = new TimelineDashboardItemAdapter$TopicViewHolder(view, mActivity, interestController, imageManager, openOnClick);
                break;

            case 2:
                view = TimelineDashboardItemAdapter$PublisherViewHolder.inflate(inflater, parent);
                viewHolder = new TimelineDashboardItemAdapter$PublisherViewHolder(view, mActivity, interestController, imageManager, openOnClick);
                break;

            case 3:
                view = HeaderViewHolder.createColoredView(inflater, parent, mActivity.getResources().getColor(R.color.darkSlateGrayClr));
                viewHolder = new HeaderViewHolder(view, mActivity);
                break;

            case 4:
                view = TimelineDashboardItemAdapter$TwitterLoginViewHolder.inflate(inflater, parent);
                // The login holders are kept in fields so onActivityResult can reach them. A later
                // holder of the same type replaces the reference, so only the most recently
                // created one receives results.
                twitterLoginHolder = new TimelineDashboardItemAdapter$TwitterLoginViewHolder(view, this, mActivity, interestController);
                viewHolder = twitterLoginHolder;
                break;

            case 5:
                view = TimelineDashboardItemAdapter$FacebookLoginViewHolder.inflate(inflater, parent);
                facebookLoginHolder = new TimelineDashboardItemAdapter$FacebookLoginViewHolder(view, this, mActivity, interestController);
                viewHolder = facebookLoginHolder;
                break;

            case 6:
                view = TimelineDashboardItemAdapter$ProfileButtonViewHolder.inflate(inflater, parent);
                viewHolder = new TimelineDashboardItemAdapter$ProfileButtonViewHolder(view, mActivity, interestController.getApi());
                break;

            case 7:
                view = TimelineDashboardItemAdapter$ProfileStatsViewHolder.inflate(inflater, parent);
                viewHolder = new TimelineDashboardItemAdapter$ProfileStatsViewHolder(view, mActivity, interestController);
                break;
        }

        return viewHolder;
    }

    private TimelineDashboardItemAdapter$TwitterLoginViewHolder twitterLoginHolder;
    private TimelineDashboardItemAdapter$FacebookLoginViewHolder facebookLoginHolder;

    /**
     * Every result goes to each login holder that has been created. A holder stays null until its
     * view type has been created once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (twitterLoginHolder != null) {
            twitterLoginHolder.onActivityResult(requestCode, resultCode, data);
        }

        if (facebookLoginHolder != null) {
            facebookLoginHolder.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by the login holders after a successful login so the interests are loaded again.
     */
    public void onTwitterLoggedIn() {
        interestController.loadInterests();
    }

    public void onFacebookLoggedIn() {
        interestController.loadInterests();
    }

    // Formats milliseconds as hours, minutes and seconds; returns ifZero when nothing is left
    static String formatDuration(Context context, int totalPriority, String ifZero) {
        String priorityMsg = "";

        // Worked example: 3,723,000 ms gives 1 h, then 3,723,000 / 60,000 = 62 % 60 = 2 min, then
        // 3,723 % 60 = 3 s. Parts equal to zero are left out, so 60,000 ms shows only minutes.
        int hours = (totalPriority / (60 * 60 * 1000)) % 60;
        if (hours > 0) {
            priorityMsg += context.getResources().getQuantityString(R.plurals.hours, hours, hours) + " ";
        }

        int mins = (totalPriority / (60 * 1000)) % 60;
        if (mins > 0) {
            priorityMsg += context.getResources().getString(R.string.xm_minutes, mins) + " ";
        }

        int secs = (totalPriority / 1000) % 60;
        if (secs > 0) {
            priorityMsg += context.getResources().getString(R.string.xs_seconds, secs);
        }

        // Drops the trailing space that is left when the seconds part is zero.
        priorityMsg = priorityMsg.trim();

        // Zero, negative values and anything under 1,000 ms append nothing, so the caller's ifZero
        // is returned.
        if (priorityMsg.isEmpty()) {
            priorityMsg = ifZero;
        }

        return priorityMsg;

    }
}
