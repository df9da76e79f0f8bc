/*
 * Compact summary of who liked something. When the user list is empty it shows a placeholder.
 * Otherwise it shows the first verified user's avatar and bold name followed by a pluralized "and
 * N more" count, or only a pluralized total when nobody is verified. setLikes stores a list and
 * redraws only when it differs from the current one. init inflates the layout and creates an API
 * client owned by this view; the client is used for avatar loading and its requests are cancelled
 * on detach.
 */
package video.lumi.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.User;
import video.lumi.layout.AvatarImageView;
import video.lumi.utils.AvatarImageLoader;

public class LikesView extends FrameLayout {

    private AvatarImageView avatarView;
    private TextView nameView;
    private TextView countView;
    private View emptyView;

    /**
     * Starts empty, so a first setLikes with an empty or null list keeps the initial placeholder
     * state without a redraw.
     */
    private List<User> likes = new ArrayList<>();
    private LumiApi api;

    public LikesView(Context context) {
        super(context);
        init();
    }

    public LikesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LikesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Null is treated as an empty list, and the comparison uses List.equals, so a list with equal
     * users in the same order skips the redraw.
     */
    public void setLikes(List<User> newLikes) {
        if (newLikes == null) {
            newLikes = new ArrayList<>();
        }

        // update only if likes list is changed
        if (!likes.equals(newLikes)) {
            // Stores the caller's list itself; updateView and later comparisons read it directly.
            likes = newLikes;
            updateView();
        }
    }

    public void init() {
        View view = inflate(getContext(), R.layout.view_likes, this);

        avatarView = (AvatarImageView) view.findViewById(R.id.view_likes_avatar);
        nameView = (TextView) view.findViewById(R.id.view_likes_name);
        emptyView = view.findViewById(R.id.view_likes_empty);
        countView = (TextView) view.findViewById(R.id.view_likes_count);

        // Layout editor previews skip API creation, so api stays null there.
        if (!isInEditMode()) {
            api = LumiApplication.getApplicationInstance().createApiWithOwner(getContext(), this);
        }

        // initial state
        emptyView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels requests started through this view's API client, such as avatar loads from
        // bindUser that are still pending.
        api.cancelRequests();
    }

    private void updateView() {
        if (likes.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            boolean verified;
            int count;

            List<User> verifiedLikes = new ArrayList<>();
            for (User user : likes) {
                if (user.verified) {
                    verifiedLikes.add(user);
                }
            }

            if (!verifiedLikes.isEmpty()) {
                verified = true;
                avatarView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                // The verified user shown by name is subtracted from the count; for example, 5
                // likes with at least one verified user show that user plus "and 4 more".
                count = likes.size() - 1;
                bindUser(verifiedLikes.get(0));
            } else {
                verified = false;
                avatarView.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
                count = likes.size();
            }
            countView.setVisibility(View.VISIBLE);
            updateCountText(verified, count);
        }
    }

    private void bindUser(User user) {
        AvatarImageLoader.loadAvatarForUser(avatarView, user, api);
        nameView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(user.name)) + "</b>"));
    }

    /**
     * Picks the suffix. With an avatar and others, it appends ", " and the and_more plural. With
     * no avatar, it appends " " and the lumi plural of the total. Otherwise it appends the fixed
     * lumies string. A single verified like gives count 0, so it takes the last branch.
     */
    private void updateCountText(boolean avatar, int count) {
        Resources res = getResources();
        StringBuilder text = new StringBuilder("");

        if (avatar && count > 0) {
            text
                    .append(", ")
                    .append(res.getQuantityString(R.plurals.and_more, count, count));
        } else if (!avatar && count > 0) {
            text
                    .append(" ")
                    .append(res.getQuantityString(R.plurals.lumi, count, count));
        } else {
            text.append(" ").append(res.getString(R.string.lumies));
        }

        countView.setText(text);
    }
}
