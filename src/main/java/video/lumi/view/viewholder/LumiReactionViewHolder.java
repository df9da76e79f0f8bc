/*
 * Shows one reaction to a brick, with the reacting user's name and avatar, a label for the
 * reaction type and, in some cases, a follow toggle. bindReaction wires a row tap to the user's
 * profile, picks the label from the action and calls bindToggle. The source and canUnlike values
 * are fixed at construction; source is passed to toggleFollow, and canUnlike decides whether
 * followed users still get a toggle.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;
import video.lumi.utils.AvatarImageLoader;

public class LumiReactionViewHolder extends PersonViewHolder {

    private final String source;
    private final boolean canUnlike;

    @Override
    public void bind(Object o) {
        Reaction reaction = (Reaction) o;

        bindReaction(reaction);
    }

    public LumiReactionViewHolder(View view, Activity activity, final String source, boolean canUnlike) {
        super(view, activity);
        this.source = source;
        this.canUnlike = canUnlike;
    }

    private void openProfile(Reaction reaction, View view) {
        ProfileActivity.startWithUser(getActivity(), reaction.user);
    }

    public void bindReaction(final Reaction reaction) {
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(reaction, view);
            }
        });

        nameView.setText(reaction.user.name);
        AvatarImageLoader.loadReactionAvatar(avatarView, reaction, api);

        timeView.setVisibility(View.VISIBLE);
        // LIKE shows the reaction_like string and SKIP shows reaction_comment; any other action
        // hides the line.
        if (reaction.action == Reaction.Action.LIKE) {
            timeView.setText(R.string.reaction_like);
        } else if (reaction.action == Reaction.Action.SKIP) {
            timeView.setText(R.string.reaction_comment);
        } else {
            timeView.setVisibility(View.GONE);
        }

        bindToggle(reaction.user);
    }

    private void bindToggle(final User user) {
        // The old handler is removed first, so a toggle hidden for this user keeps no click
        // handler from an earlier bind.
        followToggle.setOnClickListener(null);

        // Since && binds tighter than ||, the toggle is hidden for the current user, or when
        // canUnlike is set and the user is already followed. For example, canUnlike true and
        // following false shows an unchecked toggle, while canUnlike false and following true
        // shows a checked one.
        if (user.isMe || canUnlike && user.following) {
            followToggle.setVisibility(View.GONE);
        } else {
            followToggle.setVisibility(View.VISIBLE);
            followToggle.setChecked(user.following);

            followToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToggleClick(user, view);
                }
            });
        }
    }

    final void onToggleClick(User user, View view) {
        toggleFollow(getActivity(), api, user, source);
    }
}
