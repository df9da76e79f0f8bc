/*
 * Compact person row for a reaction. It shows the reacting user's name and avatar, and tapping the
 * row opens a Twitter reply to that user about the brick given at construction.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.api.data.Brick;
import video.lumi.api.data.Reaction;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.TwitterUtils;

public class TwitterReactionCompactViewHolder extends PersonCompactViewHolder {

    private Brick brick;

    @Override
    public void bind(Object item) {
        bindReaction((Reaction) item);
    }

    public void bindReaction(final Reaction reaction) {
        // The listener is replaced on each bind, so a recycled row always replies about the
        // reaction bound to it last.
        mView.setOnClickListener(v -> replyOnTwitter(reaction, v));
        nameView.setText(reaction.user.name);

        AvatarImageLoader.loadAvatarForUser(avatarView, reaction.user, api);
    }

    private void replyOnTwitter(Reaction reaction, View v) {
        TwitterUtils.replyToBrickOnTwitter(getActivity(),
                reaction.user.twitterScreenName, brick);
    }

    /**
     * The constructor is protected, so only subclasses and classes in this package can create it.
     */
    protected TwitterReactionCompactViewHolder(View view, Activity activity, Brick brick) {
        super(view, activity);
        this.brick = brick;
    }
}
