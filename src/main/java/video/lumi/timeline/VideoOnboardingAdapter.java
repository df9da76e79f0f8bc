package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder$ListItem;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Creates the holder for each of the four view type codes. The topic and publisher holders share
 * the image manager, interest controller and multiSelect flag; the other two get only the
 * Activity.
 */
class VideoOnboardingAdapter extends SimpleRecyclingAdapter {

    private static final int VIEW_TYPE_TOPIC = 1;
    private static final int VIEW_TYPE_PUBLISHER = 2;
    private static final int VIEW_TYPE_ADD = 3;
    private static final int VIEW_TYPE_ONBOARDING_LABEL = 4;

    private final Activity mActivity;
    private final ImageManager imageManager;
    private final InterestController interestController;
    /**
     * Controls what a tap on a whole topic or publisher row does: false means it toggles follow,
     * true means it opens a followed item or follows an unfollowed one.
     */
    private final boolean multiSelect;

    public VideoOnboardingAdapter(Activity activity, ImageManager imageManager,
                                  InterestController interestController,
                                  List<RecyclingViewHolder$ListItem> items, boolean multiSelect) {
        super(items);
        this.multiSelect = multiSelect;
        this.mActivity = activity;
        this.interestController = interestController;
        this.imageManager = imageManager;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclingViewHolder holder = null;

        // Inflating from the parent's context keeps the parent's theme.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_TOPIC:
                View topicView = VideoOnboardingAdapter$TopicViewHolder.inflateView(layoutInflater, parent);
                holder = new VideoOnboardingAdapter$TopicViewHolder(topicView, mActivity, interestController, imageManager, multiSelect);
                break;

            case VIEW_TYPE_PUBLISHER:
                View publisherView = VideoOnboardingAdapter$PublisherViewHolder.inflateView(layoutInflater, parent);
                holder = new VideoOnboardingAdapter$PublisherViewHolder(publisherView, mActivity, interestController, imageManager, multiSelect);
                break;

            case VIEW_TYPE_ADD:
                View addView = VideoOnboardingAdapter$AddViewHolder.inflateView(layoutInflater, parent);
                holder = new VideoOnboardingAdapter$AddViewHolder(addView, mActivity);
                break;

            case VIEW_TYPE_ONBOARDING_LABEL:
                View labelView = VideoOnboardingAdapter$OnboardingLabelViewHolder.inflateView(layoutInflater, parent);
                holder = new VideoOnboardingAdapter$OnboardingLabelViewHolder(labelView, mActivity);
                break;
        }

        return holder;
    }
}
