package video.lumi.onboarding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.topic.TopicViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Starts with no items; the fragment fills it through setItems. Every view type gets a
 * TopicViewHolder.
 */
class TopicSelectionFragment$ItemsAdapter extends SimpleRecyclingAdapter {

    private final Activity mActivity;
    private final ImageManager imageManager;

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        return createTopicViewHolder(container, viewType);
    }

    TopicSelectionFragment$ItemsAdapter(Activity activity, ImageManager imageManager) {
        super(Collections.emptyList());
        this.mActivity = activity;
        this.imageManager = imageManager;
    }

    public RecyclingViewHolder createTopicViewHolder(ViewGroup container, int viewType) {
        View view  = TopicViewHolder.createView(LayoutInflater.from(container.getContext()), container);
        // Unlike the publisher adapter, the holder gets no controller, only the activity and the
        // image manager.
        return new TopicViewHolder(view, mActivity, imageManager);
    }

}
