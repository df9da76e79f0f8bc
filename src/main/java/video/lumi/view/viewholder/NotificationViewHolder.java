/*
 * Binds a like/skip notification row with the date, the user, an avatar marked with the action, an
 * action label, and the brick's title and image. Tapping the row fetches the brick by pageId
 * through LumiApi and opens it in ReaderActivity; on failure it logs the pageId and shows a toast.
 * bindNotification calls bindUser, bindAvatar, bindAction and then bindBrick, and the last three
 * are protected hooks that subclasses override. Every notification passed in is treated as a
 * LikeNotification.
 */
package video.lumi.view.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.LumiNotification;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AvatarImageView;
import video.lumi.layout.BrickImageView;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.BrickUtils;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;

public class NotificationViewHolder extends RecyclerView.ViewHolder  {
    /**
     * This field hides the inherited RecyclerView.ViewHolder.itemView; the constructor points both
     * at the same view.
     */
    private final View itemView;

    public static View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.item_notification, parent, false);
    }

    protected final LumiApi api;

    private final Activity mActivity;
    protected final ImageManager imageManager;

    protected final ViewGroup userContainer;
    protected final AvatarImageView avatarView;
    protected final TextView nameView, dateView;
    protected final TextView actionView;
    protected final TextView mTitleView;
    protected final TextView commentView;
    protected final BrickImageView brickImage;
    protected final ViewGroup overlayContainer;

    public NotificationViewHolder(View view, LumiApi api, Activity activity, ImageManager imageManager) {
        super(view);
        itemView = view;
        this.api = api;
        mActivity = activity;
        this.imageManager = imageManager;

        // The child views are looked up once here, so every rebind reuses the same references.
        userContainer = Views.findViewInView(view, R.id.userContainer);
        nameView = Views.findViewInView(view, R.id.name);
        avatarView = Views.findViewInView(view, R.id.avatar);
        dateView = Views.findViewInView(view, R.id.date);

        actionView = Views.findViewInView(view, R.id.action);
        mTitleView = Views.findViewInView(view, R.id.title);
        commentView = Views.findViewInView(view, R.id.comment);
        brickImage = Views.findViewInView(view, R.id.brickImage);
        overlayContainer = Views.findViewInView(view, R.id.overlayContainer);

        // The typeface is set once, since the same title view persists across rebinds.
        TypefaceUtils.applyTypeface(mTitleView, TypefaceUtils.sourceSansSemibold);
    }

    @SuppressLint("ShowToast")
    public void bindNotification(final LumiNotification notification) {
        // The cast throws ClassCastException for any notification that is not a LikeNotification
        // or a subclass of it.
        final LumiNotification.LikeNotification likeNotification = (LumiNotification.LikeNotification) notification;

        // Handlers are cleared first so a recycled row keeps none from its previous item; bindUser
        // then installs a fresh one on userContainer.
        actionView.setOnClickListener(null);
        userContainer.setOnClickListener(null);

        dateView.setText(BrickUtils.formatTimeAgo(mActivity, likeNotification.date));
        dateView.setVisibility(View.VISIBLE);
        bindUser(likeNotification.user);
        bindAvatar(likeNotification.user, likeNotification.action);
        bindAction(likeNotification.action);
        // bindBrick runs last, so an override that calls super, as the comment variant does, adds
        // to a row that is otherwise fully bound.
        bindBrick(likeNotification);

        // Every tap starts a new request, so repeated taps can issue several fetches and open the
        // reader more than once.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchBrick(likeNotification, view);
            }
        });
    }

    private void fetchBrick(final LumiNotification.LikeNotification notification, View view) {
        // Only pageId is sent; the success listener opens the brick and the error listener reports
        // the failure.
        api.getBrick(notification.pageId,
                new Response.Listener<Brick>() {
                    @Override
                    public void onResponse(Brick brick) {
                        openBrick(brick);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showFetchError(notification, error);
                    }
                });
    }

    final void openBrick(final Brick brick) {
        ReaderActivity.start(mActivity, brick, null, null);
    }

    private void showFetchError(LumiNotification.LikeNotification notification, VolleyError error) {
        // The log line carries the pageId so the failed fetch can be traced; the user only sees
        // the generic brick_fetch_failed message.
        Log.w("NotificationViewHolder", "Failed to fetch brick with discover hash: " + notification.pageId);
        Toast.makeText(mActivity, R.string.brick_fetch_failed, Toast.LENGTH_SHORT).show();
    }

    private void bindUser(final User user) {
        nameView.setText(user.name);
        userContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(user, view);
            }
        });
    }

    final void openProfile(User user, View view) {
        ProfileActivity.startWithUser(mActivity, user);
    }

    protected void bindAction(LumiNotification.Action action) {
        // Any action other than LIKE gets the "skipped" label.
        if (action == LumiNotification.Action.LIKE) {
            actionView.setText(R.string.action_liked);
        } else { // skip
            actionView.setText(R.string.action_skipped);
        }
    }

    protected void bindAvatar(User user, LumiNotification.Action action) {
        avatarView.setVisibility(View.VISIBLE);

        // Converts the notification action into the reaction enum the avatar loader takes: LIKE
        // maps to LIKE, and every other value maps to SKIP.
        final Reaction.Action reactionAction = action == LumiNotification.Action.LIKE? Reaction.Action.LIKE : Reaction.Action.SKIP;

        AvatarImageLoader.loadAvatarWithAction(avatarView, user, reactionAction, api);
    }

    protected void bindBrick(LumiNotification.LikeNotification notification) {
        mTitleView.setText(notification.pageTitle);

        // When setUrlImage returns true, the overlay container is shown with its icon cleared;
        // when it returns false, the overlay is hidden.
        if (brickImage.setUrlImage(notification.pageImageUrl, imageManager, 1.0f)) {
            overlayContainer.setVisibility(View.VISIBLE);
            brickImage.setOverlayIcon(null);
        } else {
            overlayContainer.setVisibility(View.GONE);
        }
    }
}
