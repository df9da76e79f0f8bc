/*
 * Shows one user from the likes sliding panel, with the topics they matched and a follow toggle.
 * bind casts the item to UserTopicContainer, and bindContainer sets the name, avatar and topic
 * line, and makes a row tap open the user's profile. The source string given to the constructor is
 * passed to toggleFollow on every toggle tap.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import java.util.List;

import video.lumi.activity.ProfileActivity;
import video.lumi.api.data.Topic;
import video.lumi.api.data.User;
import video.lumi.slidingpanel.SlidingUpPanelFragment;
import video.lumi.utils.AvatarImageLoader;

public class LikesPanelViewHolder extends PersonViewHolder{

    private final String source;

    @Override
    public void bind(Object o) {
        SlidingUpPanelFragment.UserTopicContainer container = (SlidingUpPanelFragment.UserTopicContainer) o;

        bindContainer(container);
    }

    public LikesPanelViewHolder(View view, Activity activity, final String source) {
        super(view, activity);
        this.source = source;
    }

    public void bindContainer(final SlidingUpPanelFragment.UserTopicContainer container) {
        final User user = container.user;
        final List<Topic> matchingTopics = container.topics;

        // Each bind installs a new listener that captures this user, so a recycled row opens the
        // profile of the user it currently shows.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileClick(user, view);
            }
        });

        nameView.setText(user.name);
        AvatarImageLoader.loadAvatarForUser(avatarView, user, api);

        // An empty topic list hides the second line entirely, rather than showing an empty
        // description.
        if (matchingTopics.isEmpty()) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(describeTopics(getActivity(), matchingTopics));
        }

        bindToggle(user);
    }

    final void onProfileClick(User user, View view) {
        ProfileActivity.startWithUser(getActivity(), user);
    }

    private void bindToggle(final User user) {
        // The listener is dropped and reattached with the newly bound user, so a tap never acts on
        // a previous row's user.
        followToggle.setOnClickListener(null);
        followToggle.setVisibility(View.VISIBLE);
        // The checked state comes from user.following in the bound data.
        followToggle.setChecked(user.following);

        followToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToggleClick(user, view);
            }
        });
    }

    final void onToggleClick(User user, View view) {
        toggleFollow(getActivity(), api, user, source);
    }

}
