package video.lumi.onboarding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.PublisherController;
import video.lumi.publisher.PublisherViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Starts with no items; the fragment fills it through setItems. Every view type gets a
 * PublisherViewHolder, and the items are built with type 0.
 */
class PublisherSelectionFragment$ItemsAdapter extends SimpleRecyclingAdapter {

    private final Activity mActivity;
    private final ImageManager imageManager;
    private final PublisherController controller;

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        return createPublisherViewHolder(container, viewType);
    }

    PublisherSelectionFragment$ItemsAdapter(Activity activity, ImageManager imageManager, PublisherController controller) {
        super(Collections.emptyList());
        this.mActivity = activity;
        this.imageManager = imageManager;
        this.controller = controller;
    }

    public RecyclingViewHolder createPublisherViewHolder(ViewGroup container, int viewType) {
        View view = PublisherViewHolder.inflate(LayoutInflater.from(container.getContext()), container);
        // Each holder shares the fragment's controller. That controller is the one whose listener
        // the fragment registered.
        return new PublisherViewHolder(view, mActivity, imageManager, controller);
    }

}
