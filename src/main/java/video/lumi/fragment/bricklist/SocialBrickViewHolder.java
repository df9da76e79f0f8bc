/*
 * Binds one social-timeline row. On each bind it marks reacting users as approved unless their
 * approval is locked, shows how long ago the brick was recommended, names the most recent liker
 * with an avatar and a profile link, and only then runs the base class bind. Because rows are
 * recycled, every bind resets the click listeners and texts before setting them again.
 */
package video.lumi.fragment.bricklist;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;
import video.lumi.layout.AvatarImageView;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.BrickUtils;

public class SocialBrickViewHolder extends BrickViewHolder {
    private final ViewGroup likeContainer;
    private final TextView likerName;
    private final AvatarImageView avatarView;
    private final TextView timeText;
    private final TextView otherLikersText;

    public SocialBrickViewHolder(View itemView,
                                 BrickListRecyclerAdapter adapter,
                                 Activity activity,
                                 ImageManager imageManager,
                                 TimelineType timelineType) {
        super(itemView, adapter, activity, imageManager, timelineType);
        likeContainer = (ViewGroup) itemView.findViewById(R.id.liker_info_container);
        likerName = (TextView) itemView.findViewById(R.id.liker_name);
        avatarView = (AvatarImageView) itemView.findViewById(R.id.avatar);
        timeText = (TextView) itemView.findViewById(R.id.time_text_view);
        otherLikersText = (TextView) itemView.findViewById(R.id.other_likers);
    }

    @Override
    public void bind(Brick brick, Integer position) {
        List<Reaction> reactions = brick.getReactions();
        // A null list becomes empty, so the loops below find no likers, both texts are cleared and
        // the avatar is hidden.
        if (reactions == null) {
            Log.w("BrickViewHolder", "Received null reactions!");
            reactions = Collections.emptyList();
        }
        // This changes the User objects held by the brick's reactions, so the approval persists
        // beyond this row.
        for (Reaction reaction : reactions) {
            // Approve each reacting user unless approval is locked.
            if (!reaction.user.approvalLocked) {
                reaction.user.approved = true;
            }
        }
        // Reactions are bound before the base bind.
        bindReactions(brick, reactions);
        super.bind(brick, position);
    }

    @Override
    protected boolean hasAdapter() {
        return true;
    }

    private void bindReactions(Brick brick, List<Reaction> reactions) {
        // Both listeners are cleared first, so a recycled row never opens the profile of the
        // previous brick's liker.
        otherLikersText.setOnClickListener(null);
        likeContainer.setOnClickListener(null);

        Date brickDate = BrickUtils.parseDate(brick.getDateRecommended());
        if (brickDate == null) {
            // INVISIBLE keeps the time view's space in the layout, unlike GONE.
            timeText.setVisibility(View.INVISIBLE);
        } else {
            timeText.setText(BrickUtils.formatTimeAgo(getActivity(), brickDate));
            timeText.setVisibility(View.VISIBLE);
        }
        bindLikes(reactions);
    }

    private void bindLikes(List<Reaction> reactions) {
        // Check who liked the post and set the liker information
        User firstLiker = null, secondLiker = null;
        boolean isFirstLikeFound = false;
        // firstLiker ends as the earliest LIKE and secondLiker as the latest; likes between them
        // are ignored. For LIKE by A, a non-like reaction, LIKE by B and LIKE by C, firstLiker is
        // A and secondLiker is C.
        for (Reaction reaction : reactions) {
            if (reaction.action == Reaction.Action.LIKE) {
                if (!isFirstLikeFound) {
                    isFirstLikeFound = true;
                    firstLiker = reaction.user;
                }
                secondLiker = reaction.user;
            }
        }
        // With a single like both variables hold the same User, so the row shows only the generic
        // like text. This is a reference comparison, so two distinct User objects are never
        // treated as one.
        if (firstLiker == secondLiker) {
            firstLiker = null;
        }
        if (secondLiker != null) {
            final User liker = secondLiker;
            likerName.setText(secondLiker.name);
            // The captured final copy is needed because secondLiker is reassigned in the loop and
            // cannot be used in the lambda.
            likeContainer.setOnClickListener(v -> onAvatarClick(liker, v));

            if (firstLiker == null) {
                otherLikersText.setText(R.string.brick_list_like_info);
            } else {
                Resources resources = getActivity().getResources();
                CharSequence likeText = buildLikeText(resources, firstLiker.name);
                otherLikersText.setText(likeText);

                final User other = firstLiker;
                otherLikersText.setOnClickListener(v -> openProfile(other, v));
            }
        } else {
            // A recycled row must not keep the previous post's likers.
            likerName.setText(null);
            otherLikersText.setText(null);
        }
        // A null liker hides the avatar.
        loadAvatar(secondLiker, Reaction.Action.LIKE);
    }

    final void onAvatarClick(User user, View view) {
        ProfileActivity.startWithUser(getActivity(), user);
    }

    private void openProfile(User user, View view) {
        ProfileActivity.startWithUser(getActivity(), user);
    }

    @Override
    protected void bindDisplayName(Brick brick) {
    }

    private static CharSequence buildLikeText(Resources resources, String author) {
        String likeText = String.format(resources.getString(R.string.brick_list_like_other_info), author);
        SpannableString spannableLikeText = new SpannableString(likeText);
        // The span starts at the first place the author's name appears and runs for the name plus
        // "'s". For "Sam" at index 0 it covers characters 0 to 5.
        int start = likeText.indexOf(author);
        int end = start + (author + "'s").length();
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start of the span takes the black
        // colour, but text inserted at its end does not.
        spannableLikeText.setSpan(new ForegroundColorSpan(Color.BLACK),
                start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableLikeText;
    }

    private void loadAvatar(User user, Reaction.Action action) {
        if (user != null) {
            AvatarImageLoader.loadAvatarWithAction(avatarView, user, action, api);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }
    }
}
