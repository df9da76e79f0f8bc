package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import video.lumi.R;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * This is the base for topic and publisher rows. view_onboarding_recommendation must contain
 * image_view, text_view_title, footer and toggleButton with these view types, or the casts below
 * throw ClassCastException.
 */
abstract class VideoOnboardingAdapter$RecommendationSourceViewHolder<T> extends RecyclingViewHolder<T> {

    /**
     * Subclasses call this through their own class names, so topic and publisher rows inflate the
     * same layout.
     */
    static View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.view_onboarding_recommendation, parent, false);
    }

    protected final InterestController interestController;
    protected final ImageManager imageManager;
    protected final AsyncRoundedImageView imageView;
    protected final TextView titleView;
    protected final ToggleButton toggleButton;
    protected final View rootView;
    protected final View footerView;
    /**
     * Used by subclasses to choose what a tap on the whole row does. The toggle button always
     * toggles in either mode.
     */
    protected final boolean multiSelect;

    public VideoOnboardingAdapter$RecommendationSourceViewHolder(View itemView, Activity activity,
                                                                 InterestController interestController, ImageManager imageManager,
                                                                 boolean multiSelect) {
        super(itemView, activity);
        this.imageManager = imageManager;
        this.interestController = interestController;
        this.multiSelect = multiSelect;
        rootView = itemView;
        imageView = (AsyncRoundedImageView) Views.findViewInView(itemView, R.id.image_view);
        titleView = (TextView) Views.findViewInView(itemView, R.id.text_view_title);
        footerView = Views.findViewInView(itemView, R.id.footer);
        toggleButton = (ToggleButton) Views.findViewInView(itemView, R.id.toggleButton);
    }

    /**
     * Subclass constructors call this after the fields above are set, so titleView is already
     * found.
     */
    protected void setupTypeface() {
        TypefaceUtils.applyTypeface(titleView, TypefaceUtils.sourceSansRegular);
    }
}
