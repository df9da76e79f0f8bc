/*
 * Changes the notification row for comments: the avatar carries no like/skip badge, the label
 * reads "commented", and the comment text appears under the brick once the base class has set the
 * title and image.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.LumiTextUtils;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.LumiNotification;
import video.lumi.api.data.User;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.utils.AvatarImageLoader;

public class NotificationCommentViewHolder extends NotificationViewHolder {
    public NotificationCommentViewHolder(View view, LumiApi api, Activity activity, ImageManager imageManager) {
        super(view, api, activity, imageManager);
    }

    @Override
    protected void bindAvatar(User user, LumiNotification.Action action) {
        avatarView.setVisibility(View.VISIBLE);
        // Uses the plain avatar loader, unlike the base class, which draws the avatar together
        // with the reaction action.
        AvatarImageLoader.loadAvatarForUser(avatarView, user, api);
    }

    @Override
    protected void bindAction(LumiNotification.Action action) {
        actionView.setText(R.string.action_commented);
    }

    @Override
    protected void bindBrick(LumiNotification.LikeNotification notification) {
        // super runs first so the title and image are set before the comment-specific part is
        // added.
        super.bindBrick(notification);
        // The cast throws ClassCastException if this holder is ever bound to a notification that
        // is not a CommentNotification.
        final LumiNotification.CommentNotification commentNotification = (LumiNotification.CommentNotification) notification;
        // The comment is passed to LumiTextUtils.ellipsize with a limit of 150 before display.
        commentView.setText(LumiTextUtils.ellipsize(commentNotification.comment, 150));
        // The shown base class never changes commentView's visibility, so this override is what
        // makes it visible.
        commentView.setVisibility(View.VISIBLE);
    }
}
