/*
 * Binds one brick to a recycled story card. The constructor looks up the title, like and skip
 * views once. bind sets every listener and view state again for each brick and position. Title and
 * skip clicks both go to the subclass's onItemAction. The like button flips a TransitionDrawable,
 * calls LikeSkip and sends an analytics event; a like also passes a callback that re-reads the
 * like state and shows a toast. The site logo loads asynchronously through LumiApi.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.sharing.Sharing;
import video.lumi.utils.BrickUtils;
import video.lumi.utils.Views;

abstract class BaseStoryViewHolder extends RecyclerView.ViewHolder {

    private final Activity activity;

    private final TextView titleView;
    private final LumiApi api;
    private final ImageButton likeButton;
    private final View skipButton;

    private final View rootView;

    /**
     * Subclasses decide what an item action does; it receives the position captured at the latest
     * bind.
     */
    protected abstract void onItemAction(int position);

    protected Activity getActivity() {
        return activity;
    }

    static View inflateStory(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.row_story_card, parent, false);
    }

    BaseStoryViewHolder(Activity activity, LumiApi api, View itemView) {
        super(itemView);
        this.activity = activity;
        this.api = api;
        rootView = itemView;

        titleView = Views.findViewInView(itemView, R.id.tv_title);
        likeButton = Views.findViewInView(itemView, R.id.ib_like);
        skipButton = Views.findViewInView(itemView, R.id.ib_skip);
    }

    /**
     * The brick and its site must be non-null, because the title, site name and logo lookups
     * dereference them. Each listener captures the position given here.
     */
    void bind(final TimelineType type, final Brick brick, final int position) {
        titleView.setText(brick.getTitle());
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, position);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClick(v, position);
            }
        });

        setupLikeButton(type, brick);

        bindShareButton(rootView, brick);

        bindSiteInfo(rootView, brick);

        bindSubtitle(rootView, brick);
    }

    private void onItemClick(View v, int position) {
        onItemAction(position);
    }

    private void onSkipClick(View v, int position) {
        onItemAction(position);
    }

    /**
     * Apply proper like drawable/listeners to like button.
     */
    private void setupLikeButton(final TimelineType type, final Brick brick) {
        // The cast requires the like button's drawable to be a TransitionDrawable. Resetting shows
        // the first layer; startTransition(0) then jumps straight to the second layer for a liked
        // brick. This way a recycled card never keeps the previous brick's state.
        final TransitionDrawable likeButtonBackground = (TransitionDrawable) likeButton.getDrawable();
        likeButtonBackground.resetTransition();

        if (LikeSkip.isLiked(brick)) {
            likeButtonBackground.startTransition(0);
        }

        final View.OnClickListener onButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeToggled(brick, likeButtonBackground, type, v);
            }
        };

        likeButton.setOnClickListener(onButtonClick);
    }

    final void onLikeToggled(final Brick brick,
                       TransitionDrawable likeButtonBackground, final TimelineType type, View v) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();

        // The like state is read before the toggle, so a liked brick animates back over 100 ms and
        // is unliked. Otherwise it animates forward and is liked. Each branch sends exactly one
        // analytics event.
        if (LikeSkip.isLiked(brick)) {
            likeButtonBackground.reverseTransition(100);
            LikeSkip.unlike(api, brick);
            Analytics.event(tracker, Category.List, Action.Unlike, "unlike from list card", 1L)
                    .send();
        } else {
            likeButtonBackground.startTransition(100);
            // This runs only when LikeSkip calls it. It goes back through setupLikeButton, which
            // resets the drawable and reads isLiked again.
            final Runnable onLiked = new Runnable() {
                @Override
                public void run() {
                    onLikedFeedback(type, brick);
                }
            };

            LikeSkip.like(api, type, brick, onLiked);

            Analytics.event(tracker, Category.List, Action.Like, "like from list card", 1L)
                    .send();
        }
    }

    private void onLikedFeedback(TimelineType type, Brick brick) {
        // Invoked by LikeSkip after liking; refreshes the like button.
        setupLikeButton(type, brick);
        Toast.makeText(activity, R.string.like_scheduled_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The share button is looked up on each bind instead of being kept in a field.
     */
    private void bindShareButton(View rootView, final Brick brick) {
        View shareButton = Views.findViewInView(rootView, R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(brick, v);
            }
        });
    }

    final void onShareClicked(Brick brick, View v) {
        Sharing.shareBrick(activity, brick, "share from list card");
    }

    private void bindSiteInfo(View rootView, Brick brick) {
        final TextView siteNameView = Views.findViewInView(rootView, R.id.tv_site);
        final ImageView logoView = Views.findViewInView(rootView, R.id.site_logo);

        final Site site = brick.getSite();

        siteNameView.setText(site.getDisplayName());

        // The logo arrives asynchronously. A card bound to another site drops the previous logo,
        // and the view's tag names the site it now shows, so a late logo of a site it no longer
        // shows is ignored. A failure is only logged.
        if (!site.equals(logoView.getTag())) logoView.setImageDrawable(null);
        logoView.setTag(site);
        api.getSiteLogo(site,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        if (site.equals(logoView.getTag())) setLogo(logoView, response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logSiteLogoError(site, error);
                    }
                }
        );
    }

    /**
     * A null bitmap leaves the view as it is, which is empty if bind cleared it for a new site.
     */
    private static void setLogo(ImageView view, Bitmap bitmap) {
        if (bitmap != null) view.setImageBitmap(bitmap);
    }

    static void logSiteLogoError(Site site, VolleyError error) {
        Log.w("BaseTimelineStoryVH", "Couldn't fetch site logo for " + site, error);
    }

    /**
     * A null title hides the subtitle with GONE so that it takes no space. Setting VISIBLE in the
     * other branch is needed because a recycled card may still be hidden from an earlier brick.
     */
    private void bindSubtitle(View rootView, Brick brick) {
        final TextView subtitleView = rootView.findViewById(R.id.tv_subtitle);
        CharSequence streamTitle = BrickUtils.getBrickTitle(activity, brick);
        if (streamTitle != null) {
            subtitleView.setText(streamTitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }
}
