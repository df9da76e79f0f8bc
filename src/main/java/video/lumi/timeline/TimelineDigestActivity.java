/*
 * Shows a personal digest as a scrolling list of stories and, when a story is tapped, slides a
 * swipeable reader pager up over the same stories. A DigestController loads the bricks, and its
 * listener hands the same array to the list adapter, the pager adapter and the activity's own
 * field, so a list position and a pager position name the same brick. Each change of the current
 * brick rewires the like button and the open-in-browser action, restarts the read timer and posts
 * how long the previous brick was read. Closing the reader does the same with a null brick. The
 * readingMode flag decides whether back closes the reader or leaves, and the toolbar navigation is
 * switched along with it.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.activity.WebPageActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;
import video.lumi.sharing.Sharing;
import video.lumi.swipe.CarouselViewPager;
import video.lumi.swipe.PageFragment;
import video.lumi.utils.TimeMeasurer;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewWithEmpty;

public class TimelineDigestActivity extends LumiActivity
{
    private Toolbar mToolbar;
    private FloatingActionButton likeButton;
    private FloatingActionButton shareButton;
    /**
     * Assigned only near the end of onCreate, after the load listener that uses it is registered;
     * loadDigest is called after the assignment, so callbacks find it set.
     */
    ProgressBar progressBar;
    private RecyclerViewWithEmpty recyclerView;
    private DigestController controller;
    /**
     * Measures how long the current brick has been shown; restarted by setCurrentBrick and paused
     * and resumed with the activity.
     */
    private final TimeMeasurer readTimer = new TimeMeasurer();
    TimelineDigestActivity.DigestAdapter digestAdapter;
    private View placeholderView;
    private View readerPanel;
    /**
     * True from openReader until closeReader; decides how back is handled and whether swipes are
     * reported.
     */
    private boolean readingMode;
    ViewPager mViewPager;
    CarouselViewPager.BrickListSlidePagerAdapter pagerAdapter;
    /**
     * Starts empty rather than null so the length check in onError and the loop bounds in
     * refreshItemsAround work before any load finishes.
     */
    Brick[] bricks = new Brick[0];
    /**
     * The brick whose read time is being measured; null while the list is showing.
     */
    private Brick currentBrick;

    /**
     * Row for a brick with an image or a video; tapping it opens the reader at that row's
     * position.
     */
    class ImageViewHolder extends BaseImageStoryViewHolder
    {

        ImageViewHolder(Activity activity, LumiApi api, View itemView) {
            super(activity, api, itemView);
        }

        @Override
        protected void onItemAction(int position) {
            ((TimelineDigestActivity) getActivity()).openReader(position);
        }
    }

    /**
     * Row for a brick with neither image nor video; tapping it also opens the reader at that row's
     * position.
     */
    class NoImageViewHolder extends BaseStoryViewHolder
    {
        NoImageViewHolder(Activity activity, LumiApi api, View itemView) {
            super(activity, api, itemView);
        }

        @Override
        protected void onItemAction(int position) {
            ((TimelineDigestActivity) getActivity()).openReader(position);
        }
    }

    /**
     * Keeps its own reference to the brick array, replaced whole by setBricks, and uses view type
     * 0 for text-only bricks and 1 for the rest.
     */
    class DigestAdapter extends RecyclerView.Adapter
    {
        private final Activity activity;
        private Brick[] bricks = new Brick[]{};

        public DigestAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Only types 0 and 1 are valid, matching what getItemViewType returns; any other value
         * throws.
         */
        public BaseStoryViewHolder createStoryViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            BaseStoryViewHolder viewHolder;
            View view;
            switch (viewType) {
                case 0:
                    view = TimelineDigestActivity.NoImageViewHolder.inflateStory(inflater, parent);
                    viewHolder = new TimelineDigestActivity.NoImageViewHolder(
                            activity, getApi(), view);
                    break;

                case 1:
                    view = TimelineDigestActivity.ImageViewHolder.inflateImageStory(inflater, parent);
                    viewHolder = new TimelineDigestActivity.ImageViewHolder(
                            activity, getApi(), view);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid view type");
            }
            return viewHolder;
        }

        public void bindStoryViewHolder(BaseStoryViewHolder viewHolder, int position) {
            // Every row is bound as a Personal timeline item, whichever holder type it is.
            viewHolder.bind(TimelineType.Personal, bricks[position], position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindStoryViewHolder((BaseStoryViewHolder) viewHolder, position);
        }

        @Override
        public BaseStoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStoryViewHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            Brick brick = bricks[position];
            int result;
            // A brick with a video but no image gets type 1, so it uses the image layout; only a
            // brick lacking both gets type 0.
            if ((!brick.hasImage()) && (!brick.hasVideo()))
                result = 0;
            else
                result = 1;

            return result;
        }

        @Override
        public int getItemCount() {
            return bricks.length;
        }

        /**
         * Replaces the whole array and redraws every row, with no per-item diff.
         */
        public void setBricks(Brick[] bricks) {
            this.bricks = bricks;
            notifyDataSetChanged();
        }

        public Brick getBrick(int position) {
            return bricks[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_timeline_digest);

        controller = new DigestController(getApi());


        mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Until the reader is first opened, navigation leaves for the timeline list activity.
        mToolbar.setNavigationOnClickListener(this::onBackToTimeline);
        mToolbar.inflateMenu(R.menu.menu_digest);

        recyclerView = Views.findViewInActivity(this, R.id.recyclerView);
        View emptyView = Views.findViewInActivity(this, R.id.empty_view);
        // The empty view shows the loading, empty or error message from showEmptyMessage whenever
        // the adapter has no rows.
        recyclerView.setEmptyView(emptyView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        digestAdapter = new DigestAdapter(this);
        recyclerView.setAdapter(digestAdapter);

        controller.addListener(new DigestController.SimpleListener() {

            @Override
            public void onBricksLoaded(Brick[] bricks) {
                progressBar.setVisibility(View.GONE);
                digestAdapter.setBricks(bricks);
                pagerAdapter.setBricks(bricks);
                // Keeps the activity's copy in step with both adapters, since openReader and
                // refreshItemsAround index this array with pager positions.
                TimelineDigestActivity.this.bricks = bricks;

                // An empty result replaces the loading text with an empty-timeline message and a
                // retry button.
                if (bricks.length == 0)
                {
                    showEmptyMessage(R.string.empty_timeline, true);
                }
            }

            @Override
            public void onError(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TimelineDigestActivity.this, getString(R.string.stories_refresh_error),
                        Toast.LENGTH_SHORT).show();
                // If bricks were already loaded, a failed reload leaves them on screen and only
                // shows the toast; the retry message appears only when there is nothing to show.
                if (bricks.length == 0)
                {
                    showEmptyMessage(R.string.stories_refresh_error, true);
                }
            }
        });

        likeButton = Views.findViewInActivity(this, R.id.button_like);
        shareButton = Views.findViewInActivity(this, R.id.button_share);
        shareButton.setOnClickListener(this::onShareClick);

        placeholderView = Views.findViewInActivity(this, R.id.list_placeholder);
        readerPanel = Views.findViewInActivity(this, R.id.digest_reader_container);

        pagerAdapter = new CarouselViewPager.BrickListSlidePagerAdapter(getSupportFragmentManager());
        mViewPager = Views.findViewInActivity(this, R.id.digest_reader_pager);
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Looks the brick up in the list adapter by pager position, relying on both
                // adapters holding the same array in the same order.
                Brick brick = digestAdapter.getBrick(mViewPager.getCurrentItem());
                setCurrentBrick(brick);
                // Every page change updates the current brick, but the swipe event is sent only
                // while the reader is open.
                if (isReading()){
                    Analytics.event(
                            LumiApplication.getApplicationInstance().getTracker(),
                            Analytics.Category.Reader, Analytics.Action.Swipe, "", 1L).send();
                }
            }
        });

        progressBar = Views.findViewInActivity(this, R.id.progressBar);
        controller.loadDigest();
        showEmptyMessage(R.string.loading_stories, false);
        progressBar.setVisibility(View.VISIBLE);

        // Sends the notification-opened event to both trackers when the launching intent has this
        // extra set to true.
        if (getIntent().getBooleanExtra("fromNotificationType", false)) {
            Analytics.event(new Tracker[]{
                            LumiApplication.getApplicationInstance().getTracker(),
                            LumiApplication.getApplicationInstance().getTertiaryTracker()},
                    Analytics.Category.Notifications,
                    Analytics.Action.NotificationDigestOpened).send();
        }
    }

    final void onBackToTimeline(View v)
    {
        PersonalTimelineListActivity.start(this);
        finish();
    }

    /**
     * Shares the brick on the reader's current page.
     */
    final void onShareClick(View v)
    {
        Brick brick = digestAdapter.getBrick(mViewPager.getCurrentItem());
        Sharing.shareBrick(this, brick, "share from story");
    }

    @Override
    public void onBackPressed() {
        // While reading, the visible page fragment gets the back press first; the reader closes
        // only when there is no fragment or the fragment does not handle it.
        if (isReading()) {
            PageFragment current = pagerAdapter.getCurrentFragment();
            if ((current == null) || (!current.onBackPressed()))
            {
                closeReader();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * The user's preference picks between an external viewer for the URL and the in-app
     * WebPageActivity, which gets the URL as the "url" extra. Nothing is started when the activity
     * is not usable, and the page transition is applied after either launch.
     */
    private void openUrl(String url) {
        final boolean openInExternalApp = LumiPreferences.getInstance(this).shouldOpenLinksExternally();
        if (LayoutUtils.isActivityUsable(this)) {
            if (openInExternalApp) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.startActivity(intent);
            } else {
                Intent intent = new Intent(this, WebPageActivity.class);
                intent.putExtra("url", url);
                this.startActivity(intent);
            }
            this.overridePendingTransition(R.anim.open_page_enter_activity, R.anim.open_page_exit_activity);
        }
    }

    /**
     * Sets the text of the empty view; without retry the button is made INVISIBLE, not GONE, so it
     * keeps its place in the layout.
     */
    final void showEmptyMessage(int messageId, boolean retryButton) {
        TextView messageView = Views.findViewInActivity(this, R.id.empty_message);
        messageView.setText(messageId);
        Button button = Views.findViewInActivity(this, R.id.empty_button);
        if (retryButton)
        {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this::onRetryClick);
        }
        else
        {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Repeats the loading steps from onCreate: reload, show the loading text without a button,
     * show the progress bar.
     */
    final void onRetryClick(View v)
    {
        controller.loadDigest();
        showEmptyMessage(R.string.loading_stories, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the old brick's elapsed time is read before the timer restarts. For example,
     * after 12 seconds on brick A, moving to B posts a "read" action for A with 12000 ms and
     * starts timing B from zero.
     */
    final void setCurrentBrick(Brick brick) {
        // Report how long the previously shown brick was read
        if (currentBrick != null) {
            long readTime = readTimer.getElapsedMillis();
            long timestamp = System.currentTimeMillis();
            // The post goes through a newly created API instance, and the result only reaches the
            // static callbacks below.
            LumiApplication.getApplicationInstance().createApi().postBrickAction(currentBrick, "read", timestamp, readTime, TimelineDigestActivity::onReadDurationSent, TimelineDigestActivity::onReadDurationError);
        }

        currentBrick = brick;
        readTimer.start();

        // A null brick only stops tracking; the like and menu listeners keep pointing at the last
        // brick.
        if (brick != null) {
            TransitionDrawable likeDrawable = (TransitionDrawable) likeButton.getDrawable();
            // The drawable is reset first, then jumped to the liked state with a zero-length
            // transition, so a page change never animates the like icon.
            likeDrawable.resetTransition();
            if (LikeSkip.isLiked(brick)) {
                likeDrawable.startTransition(0);
            }
            // The listener captures this brick, so each page change replaces it with one bound to
            // the brick on that page.
            likeButton.setOnClickListener((view) -> {
                onLikeClick(brick, likeDrawable, view);
            });

            getToolbar().getMenu().findItem(R.id.menu_item_open_in_browser)
                    .setOnMenuItemClickListener((item) -> onOpenInBrowserClick(brick, item));

            PageFragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                // Clears any action adapter on the fragment now shown in the pager.
                fragment.setActionAdapter(null);
            }

        }
    }

    static void onReadDurationSent(Boolean response) {
    }

    static void onReadDurationError(VolleyError error) {
        Log.w("TimelineDigestActivity", "Cannot send read duration.", error);
    }

    /**
     * Toggles the brick by its current liked state, animating the icon over 100 ms; liking passes
     * showLoadError to LikeSkip.like, while unliking passes no error callback.
     */
    final void onLikeClick(Brick brick, TransitionDrawable likeDrawable, View likeButton) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        if (LikeSkip.isLiked(brick)) {
            likeDrawable.reverseTransition(100);
            LikeSkip.unlike(getApi(), brick);
            Analytics.event(tracker, Analytics.Category.Reader, Analytics.Action.Unlike, "unlike from story", 1L).send();
        } else {
            likeDrawable.startTransition(100);
            LikeSkip.like(getApi(), TimelineType.Personal, brick, this::showLoadError);
            Analytics.event(tracker, Analytics.Category.Reader, Analytics.Action.Like, "like from story", 1L).send();
        }
    }

    final void showLoadError() {
        Toast.makeText(this, R.string.stories_refresh_error, Toast.LENGTH_SHORT).show();
    }

    final boolean onOpenInBrowserClick(Brick brick, MenuItem menuItem) {
        openUrl(brick.getUrl());
        // Returning true consumes the menu click.
        return true;
    }

    protected final Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Jumps the pager to the tapped index without smooth scrolling, then slides the reader panel
     * up from one window height below over 250 ms, making it visible at the start and hiding the
     * list placeholder at the end.
     */
    void openReader(int index) {
        int currIdx = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(index, false);
        // The pager fires no page change when the item stays the same
        if (currIdx == index)
        {
            setCurrentBrick(bricks[mViewPager.getCurrentItem()]);
        }

        int height = getWindow().getDecorView().getHeight();
        readerPanel.setTranslationY(height);
        readerPanel.animate().translationY(0.0f).setDuration(250).withStartAction(this::showReaderPanel).withEndAction(this::hidePlaceholder).start();

        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.List, Analytics.Action.ReadCard, "", 1L).send();

        // Switches the toolbar before the flag is set; setReaderMode does not read the flag.
        setReaderMode(true);
        readingMode = true;
    }
    final void showReaderPanel() {
        readerPanel.setVisibility(View.VISIBLE);
    }
    final void hidePlaceholder() {
        placeholderView.setVisibility(View.INVISIBLE);
    }
    /**
     * Rebinds list rows in the half-open range [index - 10, index + 10), clamped to the array. For
     * index 3 with 8 bricks that is rows 0 to 7; for index 30 with 100 bricks, rows 20 to 39.
     */
    private void refreshItemsAround(int index)
    {
        for (int i = Math.max(0, index - 10); i < Math.min(bricks.length, index + 10); i++) {
            digestAdapter.notifyItemChanged(i);
        }
    }

    /**
     * Reverses openReader: the placeholder is shown at the start of a 250 ms slide down, and the
     * panel is hidden when it ends.
     */
    void closeReader() {
        int height = getWindow().getDecorView().getHeight();
        readerPanel.setTranslationY(0.0f);
        readerPanel.animate().translationY(height).setDuration(250).withStartAction(this::showPlaceholder).withEndAction(this::hideReaderPanel).start();

        // Scrolls the list to the brick last shown in the reader and rebinds the rows around it.
        recyclerView.smoothScrollToPosition(mViewPager.getCurrentItem());
        refreshItemsAround(mViewPager.getCurrentItem());

        // Passing null posts the read time of the last page and leaves no brick being timed.
        setCurrentBrick(null);


        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.List, Analytics.Action.BackToList, "", 1L).send();

        setReaderMode(false);
        readingMode = false;
    }
    final void showPlaceholder() {
        placeholderView.setVisibility(View.VISIBLE);
    }
    final void hideReaderPanel() {
        readerPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * In reader mode the open-in-browser item is shown and navigation closes the reader; otherwise
     * the item is hidden and navigation goes to the timeline list. The back arrow icon is set in
     * reader mode and left unchanged when leaving it.
     */
    protected void setReaderMode(boolean value) {
        MenuItem itemOpen = getToolbar().getMenu().findItem(R.id.menu_item_open_in_browser);
        if (value) {
            itemOpen.setVisible(true);
            getToolbar().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getToolbar().setNavigationOnClickListener(this::onBackClick);
        }
        else
        {
            itemOpen.setVisible(false);
            getToolbar().setNavigationOnClickListener(this::onTimelineButtonClick);
        }
    }

    final void onBackClick(View v)
    {
        closeReader();
    }

    final void onTimelineButtonClick(View v)
    {
        PersonalTimelineListActivity.start(this);
        finish();
    }

    final boolean isReading() {
        return readingMode;
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the timer keeps time spent with the activity in the background out of the
        // reported read duration.
        readTimer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        readTimer.resume();
    }

    public static void start(final Activity activity)
    {
        activity.startActivity(new Intent(activity, TimelineDigestActivity.class));
    }
}
