/*
 * Binds one row of the comment panel: the avatar, the user name in bold followed by the text, a
 * relative time, and a long-press menu with copy for every comment and delete only for the current
 * user's own. A comment whose isRead() is true is shown as deleted and has no menu. A delete is
 * sent through commentApi, and its asynchronous answer goes to onDeleteSuccess or onDeleteError
 * with the comment captured at click time, because the recycled row may have been rebound by then.
 * The avatar click, the menu and copy all read the mutable comment field, so they act on the
 * comment bound last.
 */
package video.lumi.view.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Comment;
import video.lumi.layout.AvatarImageView;
import video.lumi.layout.LayoutUtils;
import video.lumi.slidingpanel.SlidingUpPanelFragment;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.BrickUtils;
import video.lumi.utils.Views;

public class CommentPanelViewHolder extends RecyclingViewHolder implements View.OnCreateContextMenuListener {
    private final View itemView;
    private final Activity mActivity;
    private final AvatarImageView avatarView;
    private final TextView nameText;
    private final TextView timeText;
    private final TextView deletedText;
    private final Brick brick;
    /**
     * Compared with comment.userId to decide whether the menu offers delete.
     */
    private final int currentUserId;
    private final SlidingUpPanelFragment panelFragment;
    private final LumiApi avatarApi;
    private final LumiApi commentApi;
    /**
     * Replaced on every bindComment. The handlers read it when they fire, not when they were
     * installed.
     */
    private Comment comment;

    public static View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.comment_panel_list_item, parent, false);
    }

    public CommentPanelViewHolder(final View itemView, Activity activity, LumiApi avatarApi, LumiApi commentApi, SlidingUpPanelFragment panelFragment, Brick brick, int currentUserId) {
        super(itemView, activity);
        this.brick = brick;
        this.currentUserId = currentUserId;
        this.itemView = itemView;
        this.mActivity = activity;
        this.avatarApi = avatarApi;
        this.commentApi = commentApi;
        this.panelFragment = panelFragment;
        nameText = Views.findViewInView(this.itemView, R.id.name);
        avatarView = Views.findViewInView(this.itemView, R.id.avatar);
        timeText = Views.findViewInView(this.itemView, R.id.time);
        deletedText = Views.findViewInView(this.itemView, R.id.deleted);
    }

    @Override
    public void bind(Object item) {
        bindComment((Comment) item);
    }

    public void bindComment(final Comment comment) {
        this.comment = comment;
        // bind the user avatar to the ImageView
        AvatarImageLoader.loadUserIdAvatar(avatarView, this.comment.userId, avatarApi);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAvatarClick(view);
            }
        });
        // isRead() serves as the deleted flag, and onDeleteSuccess sets it. A deleted row skips
        // the name and time updates, so those views keep text from an earlier bind, but
        // setDeletedState hides them.
        if (this.comment.isRead()) {
            // The listener is cleared explicitly because a recycled row would otherwise keep the
            // menu from its previous comment.
            itemView.setOnCreateContextMenuListener(null);
            setDeletedState(true);
        } else {
            setDeletedState(false);
            // add context menu handler to comment views
            itemView.setOnCreateContextMenuListener(this);
            // highlight the username in the comment text
            SpannableString text = new SpannableString(this.comment.userName + " " + this.comment.text);
            // Bolds only the name prefix. For name "ann" and text "hi", the string is "ann hi" and
            // characters 0 to 3 are bold.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, this.comment.userName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            nameText.setText(text);
            long commentTime = this.comment.date.getTime();
            long now = System.currentTimeMillis();
            // A comment 30 000 ms old shows time_now, while one 90 000 ms old is formatted to
            // minute resolution. A date in the future gives a negative difference and also shows
            // as now.
            if (now - commentTime < DateUtils.MINUTE_IN_MILLIS) {
                timeText.setText(R.string.time_now);
            } else {
                CharSequence timeText = BrickUtils.formatRelativeTime(mActivity, commentTime, now, DateUtils.MINUTE_IN_MILLIS);
                this.timeText.setText(timeText);
            }
        }
    }

    void onAvatarClick(View v) {
        ProfileActivity.startWithUserId(getActivity(), comment.userId);
    }

    @SuppressLint("ShowToast")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Delete appears only for the author, while copy is added for every user.
        if (comment.userId == currentUserId) {
            menu.add(R.string.title_comment_delete)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return onDeleteClick(item);
                        }
                    });
        }
        menu.add(R.string.title_comment_copy)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onCopyClick(item);
                    }
                });
    }

    boolean onDeleteClick(MenuItem item) {
        // Removes the menu while the request is pending, so this row cannot start a second delete.
        // onDeleteError puts the menu back.
        itemView.setOnCreateContextMenuListener(null);
        // The row may be bound to another comment by the time the answer comes.
        final Comment deleted = comment;
        commentApi.deleteComment(brick.getId(), deleted.id, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                onDeleteSuccess(deleted, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onDeleteError(deleted, error);
            }
        });
        return true;
    }

    boolean onCopyClick(MenuItem item) {
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
        // Copies only the comment text, without the user name. The first argument is the clip's
        // label.
        ClipData clip = ClipData.newPlainText("clipboard_comment_copy", comment.text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * The comment is marked read even when the fragment is gone, so a later bind of this Comment
     * shows it deleted. Views and fragment are touched only while the fragment is usable, and the
     * row only while it still shows that comment.
     */
    void onDeleteSuccess(Comment deleted, Boolean response) {
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Social, Analytics.Action.CommentDeleted, "comment deleted").send();
        deleted.setRead(true);
        if (LayoutUtils.isFragmentUsable(panelFragment)) {
            if (deleted == comment) {
                setDeletedState(true);
            }
            // The fragment is told even when the row now shows another comment, because only the
            // row's own views depend on the identity check.
            panelFragment.onCommentDeleted(brick);
        }
    }

    /**
     * The menu comes back only if the fragment is still usable. Otherwise the row stays without a
     * menu. A row bound to another comment meanwhile keeps the menu that bind gave it.
     */
    void onDeleteError(Comment deleted, VolleyError error) {
        Log.w("CommentPanelViewHolder", "Comment delete failed: ", error);
        if (LayoutUtils.isFragmentUsable(panelFragment)) {
            if (deleted == comment) {
                itemView.setOnCreateContextMenuListener(this);
            }
            Toast.makeText(mActivity, R.string.msg_comment_delete_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The deleted label and the name and time views always switch together, so exactly one of the
     * two states is visible.
     */
    private void setDeletedState(boolean isDeleted) {
        deletedText.setVisibility(isDeleted ? View.VISIBLE : View.GONE);
        nameText.setVisibility(isDeleted ? View.GONE : View.VISIBLE);
        timeText.setVisibility(isDeleted ? View.GONE : View.VISIBLE);
    }
}
