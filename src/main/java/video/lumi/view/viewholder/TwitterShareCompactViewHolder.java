/*
 * Compact row for a Twitter invite suggestion. It shows the suggestion's name and avatar, and on
 * tap starts a Twitter share addressed to that screen name about the brick given at construction.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.api.data.Brick;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.TwitterUtils;

public class TwitterShareCompactViewHolder extends PersonCompactViewHolder {

    private final Brick brick;

    public TwitterShareCompactViewHolder(View view, Activity activity,
                                         Brick brick) {
        super(view, activity);
        this.brick = brick;
    }

    @Override
    public void bind(Object item) {
        bindSuggestion((UserSuggestions.TwitterInviteSuggestion) item);
    }

    public void bindSuggestion(final UserSuggestions.TwitterInviteSuggestion invite) {
        // Set on every bind, so a recycled row shares with the invite bound to it last.
        mView.setOnClickListener(v -> shareOnTwitter(invite, v));
        nameView.setText(invite.getName());

        // The avatar loader takes a User, so one is built from the invite with -1 and the screen
        // name. It also gets the screen name field and an external Twitter reaction source before
        // loading.
        User user = new User(-1, invite.twitterScreenName, false);
        user.twitterScreenName = invite.twitterScreenName;
        user.source = User.Source.REACTION_EXTERNAL_TWITTER;

        AvatarImageLoader.loadAvatarForUser(avatarView, user, api);
    }

    private void shareOnTwitter(UserSuggestions.TwitterInviteSuggestion invite, View v) {
        TwitterUtils.shareAtUserOnTwitter(getActivity(),
                invite.twitterScreenName, brick);
    }
}
