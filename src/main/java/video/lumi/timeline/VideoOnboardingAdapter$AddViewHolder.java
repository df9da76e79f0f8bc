package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.R;
import video.lumi.view.viewholder.RecyclingViewHolder;

class VideoOnboardingAdapter$AddViewHolder extends RecyclingViewHolder {

    static View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.view_onboarding_add, parent, false);
    }

    public VideoOnboardingAdapter$AddViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
        // The holder must be created with a VideoOnboardingActivity. Any other Activity throws
        // ClassCastException here, when the holder is built rather than when it is tapped.
        VideoOnboardingActivity onboardingActivity = (VideoOnboardingActivity) activity;
        itemView.setOnClickListener((View view) -> onAddClicked(onboardingActivity, view));
    }

    static void onAddClicked(VideoOnboardingActivity activity, final View view) {
        activity.expandSearch();
    }

    @Override
    public void bind(Object item) {
        // Only null can be cast to Void, so the list item for this row must be null.
        bindNothing((Void) item);
    }

    public void bindNothing(Void nothing) {
        // no op
    }
}
