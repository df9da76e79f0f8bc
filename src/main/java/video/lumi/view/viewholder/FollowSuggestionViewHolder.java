/*
 * Base for follow suggestion rows. It fills the name, a line describing the suggestion's topics,
 * and the avatar, and opens the user's profile when the row is tapped. Subclasses call
 * super.bindSuggestion first and then add their own control, a toggle or a checkbox, on top of
 * these views.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.activity.ProfileActivity;
import video.lumi.api.data.UserSuggestions;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.utils.AvatarImageLoader;

public abstract class FollowSuggestionViewHolder extends PersonViewHolder {
    public FollowSuggestionViewHolder(final View v, final Activity activity, ImageManager imageManager) {
        super(v, activity, imageManager);
    }

    @Override
    public void bind(Object item) {
        bindSuggestion((UserSuggestions.FollowSuggestion) item);
    }

    public void bindSuggestion(final UserSuggestions.FollowSuggestion suggestion) {
        nameView.setText(suggestion.user.name);
        // timeView holds the topics description here. It is hidden when there are no topics so a
        // recycled row does not keep stale text.
        if (suggestion.topics.isEmpty()) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(describeTopics(getActivity(), suggestion.topics));
        }
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(suggestion, view);
            }
        });
        // api is inherited from PersonViewHolder.
        AvatarImageLoader.loadAvatarForUser(avatarView, suggestion.user, api);
    }

    private void openProfile(UserSuggestions.FollowSuggestion suggestion, View v) {
        ProfileActivity.startWithUser(getActivity(), suggestion.user);
    }
}
