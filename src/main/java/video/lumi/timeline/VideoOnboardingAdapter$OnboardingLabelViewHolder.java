package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.R;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * A static label row that binds no data and handles no clicks.
 */
class VideoOnboardingAdapter$OnboardingLabelViewHolder extends RecyclingViewHolder {

    static View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.view_onboarding_label, parent, false);
    }

    public VideoOnboardingAdapter$OnboardingLabelViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
    }

    @Override
    public void bind(Object item) {
        // Only null passes the cast to Void, so this row's list item must be null.
        bindNothing((Void) item);
    }

    public void bindNothing(Void nothing) {
        // no op
    }
}
