/*
 * Binds one brick to a list row: it shows the site name, the title, an image or a text extract,
 * and a row of action buttons that depends on the timeline type. bind fills every view from the
 * brick on each use, so state left by a recycled row is reset, and it sets the row tap to open the
 * reader. The action buttons call removeCard and likeBrick, which write to the dismiss and saved
 * sync stores with the current time and send an analytics event. Removal also tells the adapter.
 * Actions are offered only when an adapter was supplied.
 */
package video.lumi.fragment.bricklist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import video.lumi.LumiApplication;
import video.lumi.LumiTextUtils;
import video.lumi.R;
import video.lumi.activity.ReaderActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.layout.BrickImageView;
import video.lumi.layout.OverlayableImageView;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.sharing.Sharing;
import video.lumi.utils.TypefaceUtils;

public class BrickViewHolder extends RecyclerView.ViewHolder {

    private final Activity mActivity;
    private final TextView displayNameView;
    private final TextView mTitleView;
    private final TextView descriptionView;
    private final BrickImageView imageView;
    private final ViewGroup imageContainer;
    private final ImageManager imageManager;
    private final ViewGroup actionsContainer;
    private final TextView likeButton;
    private final TextView removeButton;
    private final TextView shareButton;
    /**
     * Taken from the like button at construction so bindLikeState can put it back after a liked
     * row has cleared it.
     */
    private Drawable defaultButtonBackground;

    protected final LumiApi api;
    private final BrickListRecyclerAdapter adapter;
    private final SavedSyncDb savedSyncDb;
    private TimelineType timelineType;

    public BrickViewHolder(View itemView, BrickListRecyclerAdapter adapter, Activity activity,
                           ImageManager imageManager, TimelineType timelineType) {
        super(itemView);
        this.mActivity = activity;
        this.imageManager = imageManager;
        this.api = LumiApplication.getApplicationInstance().createApiWithOwner(mActivity, mActivity);
        this.savedSyncDb = LumiApplication.getApplicationInstance().getSavedSyncDb();
        this.adapter = adapter;
        this.timelineType = timelineType;

        displayNameView = (TextView) itemView.findViewById(R.id.brick_list_item_display_name);
        mTitleView = (TextView) itemView.findViewById(R.id.brick_list_item_title);
        descriptionView = (TextView) itemView.findViewById(R.id.brick_list_item_description);
        imageView = (BrickImageView) itemView.findViewById(R.id.brick_list_item_image_view);
        imageContainer = (ViewGroup) itemView.findViewById(R.id.brick_list_item_image_container);
        actionsContainer = (ViewGroup) itemView.findViewById(R.id.brick_list_item_actions_container);
        likeButton = (TextView) itemView.findViewById(R.id.brick_list_item_like);
        removeButton = (TextView) itemView.findViewById(R.id.brick_list_item_remove);
        shareButton = (TextView) itemView.findViewById(R.id.brick_list_item_share);
        defaultButtonBackground = likeButton.getBackground();

        TypefaceUtils.applyTypeface(mTitleView, TypefaceUtils.sourceSansSemibold);
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected ImageManager getImageManager() {
        return imageManager;
    }

    /**
     * Call for each use or reuse of the holder; every view and listener is overwritten here,
     * including the row click, which captures this brick and screenIndex.
     */
    public void bind(final Brick brick, final Integer screenIndex) {
        bindDisplayName(brick);
        bindTitle(brick);
        bindImage(brick);
        bindDescription(brick);
        bindActions(brick);
        itemView.setOnClickListener(view -> openReader(brick, screenIndex, view));
    }

    final void openReader(Brick brick, Integer screenIndex, View view) {
        ReaderActivity.start(getActivity(), brick, timelineType, screenIndex);
    }

    protected void bindDisplayName(final Brick brick) {
        String displayName = brick.getSite().getDisplayName();
        displayNameView.setText(displayName);
    }

    private void bindTitle(final Brick brick) {
        mTitleView.setText(brick.getTitle());
    }

    private void bindImage(final Brick brick) {
        // setBrickImage's result decides whether the image area shows at all; when it is false the
        // whole container is collapsed.
        if (imageView.setBrickImage(brick, getImageManager(), 1.0f)) {
            imageContainer.setVisibility(View.VISIBLE);
            if (brick.hasVideo()) {
                Drawable playIcon = itemView.getResources().getDrawable(R.drawable.icon_play);
                imageView.setOverlayIcon(playIcon);
                imageView.setOverlayIconPosition(OverlayableImageView.OverlayIconPosition.BOTTOM_LEFT_CORNER);
            }
            else {
                // Cleared explicitly so a recycled row that showed a video does not keep its play
                // icon.
                imageView.setOverlayIcon(null);
            }
        }
        else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    private void bindDescription(final Brick brick) {
        // The extract is a text-only fallback: it shows only when it is non-empty and the brick
        // has neither video nor image, so an extract on a brick with an image stays hidden.
        if (brick.getExtract() == null || brick.getExtract().isEmpty() || brick.hasVideo() || brick.hasImage()) {
            descriptionView.setVisibility(View.GONE);
        }
        else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(LumiTextUtils.replaceTrailingNonLetters(brick.getExtract()));
        }
    }

    private void bindActions(final Brick brick) {
        // Everything starts hidden so a recycled row from another configuration shows no leftover
        // buttons; the branches below show again only what applies.
        actionsContainer.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        if (hasAdapter()) {
            // Giving the container a click listener makes it consume taps between the buttons, so
            // those taps do not fall through to the row click that opens the reader.
            actionsContainer.setOnClickListener(BrickViewHolder::ignoreClick);

            // Bound whenever an adapter exists, though the button is visible only in the middle
            // branch below.
            removeButton.setOnClickListener(view -> onRemoveClick(brick, view));

            boolean isLiked = savedSyncDb.isSaved(brick);
            bindLikeState(brick, isLiked);

            // Saved shows share only; Social and Likes show like only; any other type shows like
            // and remove.
            if (timelineType == TimelineType.Saved) {
                // bound to the saved timeline, provide the share button
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(view -> onShareClick(brick, view));
            } else if (timelineType != TimelineType.Social && timelineType != TimelineType.Likes) {
                // bound to some other timeline, provide like and remove buttons
                likeButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
            } else {
                // bound to the social or likes timeline, just offer the like button
                likeButton.setVisibility(View.VISIBLE);
            }

            actionsContainer.setVisibility(View.VISIBLE);
        }
    }

    static void ignoreClick(View view) {
        // ignore
    }

    final void onRemoveClick(Brick brick, View view) {
        removeCard(brick);
    }

    final void onShareClick(Brick brick, View view) {
        Sharing.shareBrick(getActivity(), brick, "profile");
    }

    protected boolean hasAdapter() {
        return this.adapter != null;
    }

    private void bindLikeState(final Brick brick, boolean isLiked) {
        // A liked button turns non-clickable and loses its background; the earlier listener stays
        // attached but cannot fire.
        likeButton.setText(isLiked ? "LIKED" : "LIKE");
        likeButton.setTextColor(isLiked ? getActivity().getResources().getColor(R.color.like_blue) :
                getActivity().getResources().getColor(R.color.unlike_gray));
        if (isLiked) {
            likeButton.setClickable(false);
            likeButton.setBackground(null);
        }
        else {
            likeButton.setBackground(defaultButtonBackground);
            // setOnClickListener also makes the view clickable again, undoing the
            // setClickable(false) left by a recycled liked row.
            likeButton.setOnClickListener(view -> onLikeClick(brick, view));
        }
    }

    private void onLikeClick(Brick brick, View view) {
        likeBrick(brick);
        // The button flips to LIKED at once, without waiting for the asynchronous insert.
        bindLikeState(brick, true);
    }

    /**
     * Reached only from the remove button, which is wired only when hasAdapter is true, so adapter
     * is non-null here. The dismissal is queued before the adapter drops the brick from the list.
     */
    protected void removeCard(Brick brick) {
        LumiApplication applicationInstance = LumiApplication.getApplicationInstance();
        long nowTime = System.currentTimeMillis();
        applicationInstance.getDismissSyncDb().insertDismissAsync(brick, timelineType, null, nowTime);

        adapter.onBrickRemoved(brick);

        Analytics.event(applicationInstance.getTracker(), Analytics.Category.Card,
                Analytics.Action.RemoveCard).send();
    }

    /**
     * Unlike removeCard, this leaves the list untouched; only the saved store and analytics see
     * the like.
     */
    protected void likeBrick(Brick brick) {
        LumiApplication applicationInstance = LumiApplication.getApplicationInstance();
        long nowTime = System.currentTimeMillis();
        applicationInstance.getSavedSyncDb().insertSavedAsync(brick, timelineType, null, nowTime);

        Analytics.event(applicationInstance.getTracker(), Analytics.Category.Card,
                Analytics.Action.Like).send();
    }
}
