/*
 * Binds one video card in a RecyclerView: its title, YouTube thumbnail, site name and logo, share
 * button and optional subtitle. The thumbnail's lifecycle lives in tags on the
 * YouTubeThumbnailView: a state code, the thumbnail loader and the pending video id. The
 * asynchronous initialization callback and later bind calls share state through these tags.
 * Construction starts initialization. Each bind stores the video id and then hands it to a ready
 * loader, retries a failed initialization, or leaves it for the success callback. Tapping the
 * title or the thumbnail opens VideoPlayerActivity with the brick's video id.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.sharing.Sharing;
import video.lumi.utils.BrickUtils;
import video.lumi.utils.Views;

class VideoViewHolder extends RecyclerView.ViewHolder {

    private final LumiApi lumiApi;
    private final Activity activity;
    private final View cardView;

    YouTubeThumbnailView thumbnailView;
    private final TextView titleView;
    private final View loadingView;

    final VideoListAdapter adapter;
    private final boolean showSiteInfo;

    /**
     * State codes kept in the youtube_thumbnail_state tag; PLAYING means initialization succeeded
     * and a loader is tagged, not that a video is running.
     */
    private final int UNINITIALIZED = 1;
    private final int INITIALIZING = 2;
    private final int PLAYING = 3;

    VideoViewHolder(Activity activity, LumiApi lumiApi, View cardView, VideoListAdapter adapter,
                    boolean showSiteInfo) {
        super(cardView);
        this.lumiApi = lumiApi;
        this.activity = activity;
        this.adapter = adapter;
        this.cardView = cardView;
        this.thumbnailView = Views.findViewInView(cardView, R.id.thumbnail);
        this.titleView = Views.findViewInView(cardView, R.id.title);
        this.loadingView = Views.findViewInView(cardView, R.id.loading);
        this.showSiteInfo = showSiteInfo;

        // Initializing here guarantees the state tag exists before any bind, since getState
        // unboxes it without a null check.
        initThumbnail();
    }

    static View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.video_card, parent, false);
    }

    private void initThumbnail() {
        // Resets all three tags so no loader or video id from an earlier attempt survives into the
        // new initialization.
        thumbnailView.setTag(R.id.youtube_thumbnail_state, INITIALIZING);
        thumbnailView.setTag(R.id.youtube_player, null);
        thumbnailView.setTag(R.id.youtube_video_id, null);
        thumbnailView.initialize(YouTubeDeveloperKey.DEVELOPER_KEY, new YouTubeThumbnailView.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader loader) {
                thumbnailView.setTag(R.id.youtube_thumbnail_state, PLAYING);
                thumbnailView.setTag(R.id.youtube_player, loader);
                // The ready loader is also handed to the owning adapter, in addition to being kept
                // in this view's tag.
                adapter.addPlayer(loader);
                // The id is read when the callback fires, so a video bound while still
                // INITIALIZING is loaded now; a null or empty id means nothing to load yet.
                String videoId = getVideoId();
                if (videoId != null && !videoId.isEmpty()) {
                    loader.setVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youtubeInitializationResult) {
                // Marking the view UNINITIALIZED makes the next loadThumbnail call retry
                // initialization.
                thumbnailView.setTag(R.id.youtube_thumbnail_state, UNINITIALIZED);
            }
        });
    }

    void bind(Brick brick) {
        // Prefers the video title and falls back to the brick title when no video title is set.
        if (brick.getVideoTitle() == null) {
            titleView.setText(brick.getTitle());
        } else {
            titleView.setText(brick.getVideoTitle());
        }
        // Listeners are replaced on every bind so that a recycled holder acts on the brick it
        // currently shows.
        titleView.setOnClickListener(v -> onTitleClick(brick, v));
        thumbnailView.setOnClickListener(v -> onThumbnailClick(brick, v));
        loadThumbnail(brick);
        bindSite(cardView, brick);
        bindShareButton(cardView, brick);
        if (showSiteInfo) {
            bindSubtitle(cardView, brick);
        }
    }

    final void onTitleClick(Brick brick, View v) {
        openVideo(brick);
    }

    final void onThumbnailClick(Brick brick, View v) {
        openVideo(brick);
    }

    private void openVideo(Brick brick) {
        VideoPlayerActivity.start(activity, brick.getVideoSourceId());
    }

    private void loadThumbnail(Brick brick) {
        String videoId = brick.getVideoSourceId();

        // Clearing the image keeps a recycled card from showing the previous video's thumbnail
        // until the loader delivers the new one.
        thumbnailView.setImageDrawable(null);
        thumbnailView.setTag(R.id.youtube_video_id, videoId);

        // In the INITIALIZING state nothing more happens here, because the success callback picks
        // up the video id just stored in the tag.
        int state = getState();
        if (state == UNINITIALIZED) {
            // could not set-up player
            initThumbnail();
        } else if (state == PLAYING) {
            YouTubeThumbnailLoader player = getPlayer();
            player.setVideo(videoId);
        }
    }

    final String getVideoId() {
        return (String) thumbnailView.getTag(R.id.youtube_video_id);
    }

    private int getState() {
        // The tag holds a boxed Integer, which this cast unboxes for comparison with the state
        // constants.
        return (Integer) thumbnailView.getTag(R.id.youtube_thumbnail_state);
    }

    private YouTubeThumbnailLoader getPlayer() {
        return (YouTubeThumbnailLoader) thumbnailView.getTag(R.id.youtube_player);
    }

    private void bindSite(View cardView, Brick brick) {
        final TextView siteNameTextView = Views.findViewInView(cardView, R.id.siteName);
        final ImageView siteLogoImageView = Views.findViewInView(cardView, R.id.siteLogo);

        final Site site = brick.getSite();
        siteNameTextView.setText(site.getDisplayName());
        // The logo arrives asynchronously. Null bitmaps leave the current image unchanged. A card
        // bound to another site drops the previous logo, and the tag ignores a late logo of a site
        // the card no longer shows.
        if (!site.equals(siteLogoImageView.getTag())) siteLogoImageView.setImageDrawable(null);
        siteLogoImageView.setTag(site);
        lumiApi.getSiteLogo(
                site,
                logoBitmap -> {
                    if (site.equals(siteLogoImageView.getTag())) setBitmapIfPresent(siteLogoImageView, logoBitmap);
                },
                (error) -> logLogoError(site, error)
        );
    }

    private static void setBitmapIfPresent(ImageView siteLogoImageView, Bitmap logoBitmap) {
        if (logoBitmap != null) {
            siteLogoImageView.setImageBitmap(logoBitmap);
        }
    }

    /**
     * Only logs the failure at warning level, so the card keeps whatever logo it already had.
     */
    static void logLogoError(Site site, VolleyError error) {
        Log.w("VideoViewHolder", "Couldn't fetch site logo for " + site, error);
    }

    private void bindShareButton(View cardView, Brick brick) {
        Views.findViewInView(cardView, R.id.shareButton)
                .setOnClickListener(v -> onShareClick(brick, v));
    }

    final void onShareClick(Brick brick, View view) {
        // The brick is the one captured when bind wired the share button.
        Sharing.shareBrick(activity, brick, "share from list card");
    }

    private void bindSubtitle(View cardView, Brick brick) {
        TextView subtitleTextView = Views.findViewInView(cardView, R.id.subtitle);

        CharSequence label = BrickUtils.getBrickLabel(activity, brick);
        // A null label hides the subtitle, so a recycled card cannot keep a label from an earlier
        // brick.
        if (label != null) {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(label);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }
    }

    void showLoading() {
        // Visibility is changed only when it differs, so repeated calls make no redundant view
        // updates.
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    void hideLoading() {
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
