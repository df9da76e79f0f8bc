/*
 * A follow suggestion row with a visible follow toggle. The toggle is shown once, at construction.
 * Each bind sets the toggle's checked state from suggestion.user.following and installs a click
 * listener that passes the user and the construction-time source to toggleFollow.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.api.data.UserSuggestions;
import video.lumi.fragment.bricklist.ImageManager;

public class FollowSuggestionButtonViewHolder extends FollowSuggestionViewHolder {
    /**
     * Passed unchanged to every toggleFollow call from this row.
     */
    private final String source;

    public FollowSuggestionButtonViewHolder(final View v, final Activity activity, String source, ImageManager imageManager) {
        super(v, activity, imageManager);
        this.source = source;
        followToggle.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(Object item) {
        bindSuggestion((UserSuggestions.FollowSuggestion) item);
    }

    @Override
    public void bindSuggestion(final UserSuggestions.FollowSuggestion suggestion) {
        super.bindSuggestion(suggestion);
        followToggle.setChecked(suggestion.user.following);
        followToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFollowToggleClick(suggestion, view);
            }
        });
    }

    private void onFollowToggleClick(UserSuggestions.FollowSuggestion suggestion, View v) {
        // api comes from the parent holders.
        toggleFollow(getActivity(), api, suggestion.user, source);
    }
}
