/*
 * Shows a timeline of bricks in two ways: as a vertical list, and as a horizontal detail pager
 * that slides up over the list when a card is opened. A single Timeline, held in the bricks field,
 * backs the list adapter, the pager adapter and the swipe-to-skip callback, so every change to it
 * is followed by notify calls on both adapters. TimelineController loads pages, and two listeners
 * react to each result: one here stops the spinner and reports errors, and one in TimelineAdapter
 * fills or extends the Timeline. Binding a row, or selecting a brick near the end, calls
 * maybeLoadMore to fetch the next page. Reading time per brick is measured by readTimer and posted
 * as a "read" action each time the current brick changes.
 */
package video.lumi.timeline;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.nicolaspomepuy.apprate.AppRate;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.activity.SettingsActivity;
import video.lumi.activity.WebPageActivity;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest;
import video.lumi.fragment.bricklist.BrickListCustomiser;
import video.lumi.layout.ImprovedSwipeRefreshLayout;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;
import video.lumi.sharing.Inviting;
import video.lumi.sharing.Sharing;
import video.lumi.swipe.CarouselViewPager;
import video.lumi.swipe.PageFragment;
import video.lumi.utils.Resources;
import video.lumi.utils.TimeMeasurer;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewWithEmpty;

/**
 * Subclasses only supply getCustomiser, which onCreate calls once to get the timeline type and the
 * controller setup.
 */
abstract class TimelineListActivity extends LumiActivity {

    private final static String LOG_TAG = "TimelineListActivity";

    /**
     * These fields are package-private because TimelineAdapter reads bricks, pagerAdapter and
     * getApi through its activity reference.
     */
    RecyclerViewWithEmpty recyclerView;
    ImprovedSwipeRefreshLayout refreshLayout;
    /**
     * Shared list behind both adapters; after any add, remove or clear, both listAdapter and
     * pagerAdapter must be notified so their positions agree.
     */
    Timeline bricks;
    CarouselViewPager.TimelineSlidePagerAdapter pagerAdapter;
    ViewPager mViewPager;
    TimelineAdapter listAdapter;

    private FloatingActionButton likeButton;
    private FloatingActionButton shareButton;
    private TimelineController controller;
    private Toolbar mToolbar;

    private View firstChildView;
    private boolean hasFirstChild;
    /**
     * Started for each brick in setCurrentBrick and paused while the activity is in the
     * background, so time away from the screen is not counted as reading.
     */
    private final TimeMeasurer readTimer = new TimeMeasurer();
    /**
     * Brick whose reading time is running; setCurrentBrick(null) from backToList posts its time
     * and leaves this null while in list mode.
     */
    private Brick currentBrick;

    /**
     * Shares the brick at the pager's current position, which is the brick shown in detail mode.
     */
    private FloatingActionButton.OnClickListener shareCardAction = view ->
            Sharing.shareBrick(TimelineListActivity.this,
                    bricks.get(mViewPager.getCurrentItem()), "share from story");

    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // This also fires when openCard jumps the pager to a different page, which is how
            // opening a card normally sets the current brick.
            setCurrentBrick(bricks.get(mViewPager.getCurrentItem()));

            // When openCard moves the pager, detailMode is still false, so opening a card is not
            // logged as a Swipe; only later page changes are.
            if (isDetailMode()) {
                Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                        Category.Reader, Action.Swipe, "", 1L).send();
            }
        }
    };

    private TimelineController.SimpleListener controllerListener = new TimelineController.SimpleListener() {
        @Override
        public void onFirstPageLoaded(BricksRequest.BricksResult result) {
            refreshLayout.setRefreshing(false);

            // A result served from cache does not count as a loaded timeline; only a network
            // result marks it.
            if (!result.isFromCache()) {
                LumiPreferences.getInstance(TimelineListActivity.this).markTimelineLoaded();
            }
        }

        @Override
        public void onLoadFailed(VolleyError error, boolean hasCacheData) {
            refreshLayout.setRefreshing(false);

            // With cached data on screen a toast would be noise, so it shows only when nothing
            // could be served.
            if (!hasCacheData) {
                Toast.makeText(TimelineListActivity.this, getString(R.string.loadError), Toast.LENGTH_SHORT).show();
            }

            // Show error if still empty
            if (bricks.isEmpty()) {
                showMessage(R.string.loadError, true);
            }
        }

        @Override
        public void onNextPageLoaded(BricksRequest.BricksResult result) {
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * The layout starts its own spinner on a pull, so unlike onRefreshClick this does not set it.
     */
    private SwipeRefreshLayout.OnRefreshListener onPullRefresh = () -> {
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Category.List, Action.PullToRefresh).send();
        refreshData();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeline);

        mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        mToolbar.setNavigationIcon(null);
        mToolbar.inflateMenu(R.menu.timeline_menu);

        final Menu menu = mToolbar.getMenu();
        menu.findItem(R.id.dashboard_action).setOnMenuItemClickListener(this::onDashboardClick);
        menu.findItem(R.id.digest_action).setOnMenuItemClickListener(this::onDigestClick);
        menu.findItem(R.id.videos_action).setOnMenuItemClickListener(this::onVideoListClick);
        menu.findItem(R.id.settings_action).setOnMenuItemClickListener(this::onSettingsClick);
        menu.findItem(R.id.invite_action).setOnMenuItemClickListener(this::onInviteClick);
        menu.findItem(R.id.share_action).setOnMenuItemClickListener(this::onFeedbackClick);

        recyclerView = Views.findViewInActivity(this, R.id.rvTimeline);

        View emptyView = Views.findViewInActivity(this, R.id.empty_layout);
        // The empty view shows a loading text until the first result arrives or fails.
        showMessage(R.string.load_title, false);

        final BrickListCustomiser customiser = getCustomiser();
        // The Timeline must exist before the pager and list adapters, which both wrap it.
        bricks = new Timeline(customiser.getTimelineType());
        recyclerView.setEmptyView(emptyView);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        likeButton = Views.findViewInActivity(this, R.id.like_btn);
        shareButton = Views.findViewInActivity(this, R.id.share_btn);
        shareButton.setOnClickListener(shareCardAction);

        // detailView is declared in the detail view section further down and is animated by
        // openCard and backToList.
        detailView = Views.findViewInActivity(this, R.id.frame);

        // Setup viewPager
        pagerAdapter = new CarouselViewPager.TimelineSlidePagerAdapter(getSupportFragmentManager(), bricks);
        mViewPager = Views.findViewInActivity(this, R.id.carousel_pager);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(onPageChangeListener);

        // The controller is created before TimelineAdapter because the adapter's constructor
        // registers its own listener on it.
        controller = new TimelineController(customiser);
        controller.addListener(controllerListener);

        refreshLayout = Views.findViewInActivity(this, R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(Resources.getColor(this, R.color.patch_color_0),
                Resources.getColor(this, R.color.patch_color_1), Resources.getColor(this, R.color.patch_color_2),
                Resources.getColor(this, R.color.patch_color_3));
        refreshLayout.setOnRefreshListener(onPullRefresh);
        // The spinner is turned on up front because loadFirstPage runs at the end of this method.
        refreshLayout.setRefreshing(true);

        listAdapter = new TimelineAdapter(this, this, controller);
        recyclerView.setAdapter(listAdapter);

        new ItemTouchHelper(new SwipeCallback()).attachToRecyclerView(recyclerView);

        // The first load starts only after both listeners are registered, so either result reaches
        // both of them.
        controller.loadFirstPage();
    }

    /**
     * Each menu handler returns true so the click counts as handled.
     */
    final boolean onDashboardClick(MenuItem item) {
        TimelineDashboardActivity.start(this);
        return true;
    }

    final boolean onDigestClick(MenuItem item) {
        TimelineDigestActivity.start(this);
        return true;
    }

    final boolean onVideoListClick(MenuItem item) {
        VideoListActivity.openActivity(this);
        return true;
    }

    final boolean onSettingsClick(MenuItem item) {
        SettingsActivity.start(this);
        return true;
    }

    final boolean onInviteClick(MenuItem item) {
        Inviting.inviteFriends(this, Category.Social);
        return true;
    }

    final boolean onFeedbackClick(MenuItem item) {
        // Only in detail mode does the feedback mail carry the brick being read; in list mode null
        // is passed.
        Sharing.emailFeedback(this, isDetailMode() ? bricks.get(mViewPager.getCurrentItem()) : null);
        return true;
    }

    protected final Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Writes into the empty layout shown by recyclerView when the list has no items; resId is a
     * string resource.
     */
    final void showMessage(int resId, boolean showRetry) {
        TextView emptyText = Views.findViewInActivity(this, R.id.text);
        emptyText.setText(resId);

        // retry button
        final Button retry = Views.findViewInActivity(this, R.id.retry);
        if (showRetry) {
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(this::onRefreshClick);
        } else {
            // INVISIBLE rather than GONE keeps the retry button's space, so the text does not
            // shift when it reappears.
            retry.setVisibility(View.INVISIBLE);
        }
    }

    final void onRefreshClick(View view) {
        refreshLayout.setRefreshing(true);
        refreshData();
    }

    /**
     * Reloads from the first page; an app rating prompt is shown first when the rating helper
     * exists and asks for it.
     */
    final void refreshData() {
        AppRate appRate = LumiApplication.getApplicationInstance().getAppRate();
        if (appRate != null && appRate.shouldShowPrompt()) {
            Log.d(LOG_TAG, "AppRate should show");
            appRate.showPrompt(this);
        }

        controller.loadFirstPage();
        // Resets the empty view to the loading text, which also hides a retry button left by an
        // earlier failure.
        showMessage(R.string.load_title, false);
        // find first child
        if (LayoutUtils.isAtTop(recyclerView)) {
            hasFirstChild = true;
            firstChildView = recyclerView.getChildAt(0);
        } else {
            hasFirstChild = false;
            firstChildView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        readTimer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        readTimer.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.unregisterAll();
    }

    @Override
    public void onBackPressed() {
        // In detail mode the current page fragment gets the first chance to handle back; if it
        // declines, the pager slides away back to the list.
        if (isDetailMode()) {
            PageFragment currentFragment = pagerAdapter.getCurrentFragment();
            if (currentFragment != null && currentFragment.onBackPressed()) {
                return;
            }
            backToList();
        } else {
            // In list mode back keeps the default activity behaviour.
            super.onBackPressed();
        }
    }

    protected abstract BrickListCustomiser getCustomiser();

    /**
     * Posts the time spent on the previous brick, then restarts the timer for the new one; for
     * example, reading A for 30 s and swiping to B posts A with about 30000 ms.
     */
    final void setCurrentBrick(Brick brick) {
        if (currentBrick != null) {
            final long duration = readTimer.getElapsedMillis();
            final long timestamp = System.currentTimeMillis();
            LumiApplication.getApplicationInstance().createApi().postBrickAction(currentBrick, "read", timestamp,
                    duration, response -> onReadDurationSent(response), error -> onReadDurationError(error));
        }
        currentBrick = brick;
        readTimer.start();

        if (brick != null) {
            // resetTransition shows the unliked state; startTransition(0) then jumps to liked with
            // no animation, so the button matches the brick the moment it appears.
            final TransitionDrawable likeBtnImg = (TransitionDrawable) likeButton.getDrawable();
            likeBtnImg.resetTransition();
            if (LikeSkip.isLiked(brick)) {
                likeBtnImg.startTransition(0);
            }
            // The listener captures this brick and drawable, so it must be replaced on every brick
            // change, as here.
            likeButton.setOnClickListener(view -> onLikeClick(brick, likeBtnImg, view));

            // The toolbar's open-in item is rebound to the brick now shown.
            getToolbar().getMenu().findItem(R.id.open_in).setOnMenuItemClickListener(item -> onOpenInBrowser(brick, item));

            PageFragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.setActionAdapter(null);
            }
            // A brick that is no longer in the list (index -1) does not trigger paging.
            final int index = bricks.indexOf(brick);
            if (index >= 0) {
                maybeLoadMore(index);
            }
        }
    }

    static void onReadDurationSent(Boolean result) {
    }

    static void onReadDurationError(VolleyError error) {
        Log.w(LOG_TAG, "Cannot send read duration.", error);
    }

    final void onLikeClick(Brick brick, TransitionDrawable likeBtnImg, View view) {
        final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();

        // The toggle reads the liked state at click time; the 100 ms transition runs forward to
        // liked or in reverse to unliked.
        if (LikeSkip.isLiked(brick)) {
            likeBtnImg.reverseTransition(100);
            LikeSkip.unlike(getApi(), brick);
            Analytics.event(tracker, Category.Reader, Action.Unlike, "unlike from story", 1L).send();
        } else {
            likeBtnImg.startTransition(100);
            // Only the like path passes an error callback, which shows a load error toast.
            LikeSkip.like(getApi(), bricks.getTimelineType(), brick, this::showLoadError);
            Analytics.event(tracker, Category.Reader, Action.Like, "like from story", 1L).send();
        }
    }

    final void showLoadError() {
        Toast.makeText(TimelineListActivity.this, R.string.loadError, Toast.LENGTH_SHORT).show();
    }

    final boolean onOpenInBrowser(Brick brick, MenuItem item) {
        openUrl(brick.getUrl());
        return true;
    }

    /**
     * Renders the Timeline as list rows and, through its controller listener, is the only code
     * shown that fills the Timeline from loaded pages.
     */
    static class TimelineAdapter extends RecyclerView.Adapter<BaseStoryViewHolder> {

        private final TimelineListActivity listActivity;
        private final TimelineController controller;
        final TimelineListActivity activity;

        /**
         * onCreate passes the same activity as both activity and listActivity.
         */
        TimelineAdapter(TimelineListActivity activity, TimelineListActivity listActivity, TimelineController controller) {
            this.activity = activity;
            this.listActivity = listActivity;
            this.controller = controller;

            // Refresh list if top item changes
            this.controller.addListener(new TimelineController.SimpleListener() {
                @Override
                public void onFirstPageLoaded(BricksRequest.BricksResult result) {
                    // The comparison uses the unfiltered first brick. With list [A,B,C], result
                    // [A,D] keeps the list and result [E,A] replaces it; an empty result never
                    // clears a non-empty list.
                    final Brick[] filteredBricks = filterVisible(result.getBricks());
                    final boolean refreshList = activity.bricks.isEmpty() ||
                            (result.getBricks().length > 0 && !activity.bricks.get(0).equals(result.getBricks()[0]));
                    if (refreshList) {
                        // Replacing the whole list changes every position, so both adapters get a
                        // full data-set change.
                        activity.bricks.clear();
                        activity.bricks.addAll(Arrays.asList(filteredBricks));

                        TimelineAdapter.this.notifyDataSetChanged();
                        activity.pagerAdapter.notifyDataSetChanged();

                        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                                Category.List, Action.NewStoriesFetched, "", 1L).send();
                    }
                }

                @Override
                public void onNextPageLoaded(BricksRequest.BricksResult result) {
                    // Example: with 20 rows and a page of 10 containing 2 dismissed bricks, 8 rows
                    // are inserted at positions 20 to 27.
                    final int previousCount = activity.bricks.size();
                    final Brick[] filteredBricks = filterVisible(result.getBricks());
                    activity.bricks.addAll(Arrays.asList(filteredBricks));
                    TimelineAdapter.this.notifyItemRangeInserted(previousCount, filteredBricks.length);

                    activity.pagerAdapter.notifyDataSetChanged();

                    Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                            Category.List, Action.FetchOldStories, "", 1L).send();
                }
            });
        }

        /**
         * Drops bricks marked dismissed and keeps the order of the rest; an empty input gives an
         * empty array.
         */
        final Brick[] filterVisible(Brick... bricks) {
            List<Brick> filteredBricks = new ArrayList<>();

            for (Brick b : bricks) {
                if (!LikeSkip.isDismissed(b)) {
                    filteredBricks.add(b);
                }
            }

            Brick[] result = new Brick[filteredBricks.size()];
            filteredBricks.toArray(result);
            return result;
        }

        @Override
        public BaseStoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // View types 0 and 1 are the two values getItemViewType returns; any other value
            // throws.
            switch (viewType) {
                case 0:
                    // The holders are inner classes, so they are created through the activity
                    // instance with activity.new.
                    return activity.new NoImageViewHolder(listActivity, activity.getApi(),
                            NoImageViewHolder.inflateStory(inflater, parent));
                case 1:
                    return activity.new ImageViewHolder(listActivity, activity.getApi(),
                            ImageViewHolder.inflateImageStory(inflater, parent));
                default:
                    throw new IllegalArgumentException("Invalid view type");
            }
        }

        @Override
        public int getItemViewType(int position) {
            final Brick brick = activity.bricks.get(position);
            final boolean noMedia = !brick.hasImage() && !brick.hasVideo();
            // Type 0 is a story with neither image nor video; anything with an image or a video
            // uses the image layout.
            return noMedia ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(BaseStoryViewHolder holder, int position) {
            holder.bind(activity.bricks.getTimelineType(), activity.bricks.get(position), position);
            // Every bind checks for paging, so scrolling near the end fetches the next page with
            // no scroll listener.
            activity.maybeLoadMore(position);
        }

        @Override
        public int getItemCount() {
            return activity.bricks.size();
        }
    }

    /**
     * Loads more when position is within the last three: with 20 bricks, positions 17 to 19
     * qualify. With an empty list any position qualifies. The spinner starts only if loadNextPage
     * returns true.
     */
    final void maybeLoadMore(int position) {
        final boolean shouldLoadMore = position > bricks.size() - 4;
        if (shouldLoadMore && controller.loadNextPage()) {
            refreshLayout.setRefreshing(true);
        }
    }


    // Detail view

    private boolean detailMode;
    /**
     * detailMode is set after setDetailMode runs, so an override of setDetailMode still sees the
     * previous value from isDetailMode.
     */
    private View detailView;

    class NoImageViewHolder extends BaseStoryViewHolder {
        NoImageViewHolder(TimelineListActivity listActivity, LumiApi api, View view) {
            super(listActivity, api, view);
        }

        /**
         * Tapping a row opens that card in the detail pager.
         */
        @Override
        protected void onItemAction(int position) {
            ((TimelineListActivity)getActivity()).openCard(position);
        }
    }

    class ImageViewHolder extends BaseImageStoryViewHolder {

        ImageViewHolder(TimelineListActivity listActivity, LumiApi api, View view) {
            super(listActivity, api, view);
        }

        @Override
        protected void onItemAction(int position) {
            ((TimelineListActivity)getActivity()).openCard(position);
        }
    }

    /**
     * Jumps the pager with no animation, then slides detailView up from one window height below
     * over 250 ms.
     */
    void openCard(int position) {
        final int previousPage = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(position, false);

        // If the pager is already on this page, onPageSelected does not fire, so the current brick
        // is set here.
        if (previousPage == position) {
            setCurrentBrick(bricks.get(mViewPager.getCurrentItem()));
        }

        int windowHeight = getWindow().getDecorView().getHeight();

        detailView.setTranslationY(windowHeight);
        detailView.animate()
                .translationY(0f)
                .setDuration(250l)
                .withStartAction(this::showDetailView)
                .withEndAction(this::hideRefreshLayout)
                .start();

        final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Category.List, Action.ReadCard, "", 1L).send();

        // Both setDetailMode and the field run last, after setCurrentItem, so the jump above is
        // not logged as a swipe.
        setDetailMode(true);
        detailMode = true;
    }

    final void showDetailView() {
        detailView.setVisibility(View.VISIBLE);
    }

    final void hideRefreshLayout() {
        refreshLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses openCard. The list is shown as the slide starts, the detail view is hidden when it
     * ends, and the list scrolls to the card the pager ended on.
     */
    void backToList() {
        int windowHeight = getWindow().getDecorView().getHeight();
        detailView.setTranslationY(0f);
        detailView.animate()
                .translationY(windowHeight)
                .setDuration(250l)
                .withStartAction(this::showRefreshLayout)
                .withEndAction(this::hideDetailView)
                .start();
        recyclerView.smoothScrollToPosition(mViewPager.getCurrentItem());

        // Rebinds the rows around the last shown card, so changes made in detail view appear in
        // the list.
        refreshNeighbours(mViewPager.getCurrentItem());

        // Passing null posts the reading time of the last detail brick and leaves no current
        // brick.
        setCurrentBrick(null);
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Category.List, Action.BackToList, "", 1L).send();

        setDetailMode(false);
        detailMode = false;
    }

    final void showRefreshLayout() {
        refreshLayout.setVisibility(View.VISIBLE);
    }

    final void hideDetailView() {
        detailView.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles the toolbar between its detail form (open-in item and back arrow) and its list form
     * (dashboard item, no navigation icon).
     */
    protected void setDetailMode(boolean detailMode) {
        final Menu menu = getToolbar().getMenu();
        MenuItem openInBrowserMenuItem = getToolbar().getMenu().findItem(R.id.open_in);
        MenuItem dashboardMenuItem = menu.findItem(R.id.dashboard_action);

        if (detailMode) {
            openInBrowserMenuItem.setVisible(true);
            dashboardMenuItem.setVisible(false);
            getToolbar().setNavigationIcon(R.drawable.ic_back);
            getToolbar().setNavigationOnClickListener(this::onBackClick);
        } else {
            openInBrowserMenuItem.setVisible(false);
            dashboardMenuItem.setVisible(true);
            getToolbar().setNavigationIcon(null);
            getToolbar().setNavigationOnClickListener(null);
        }
    }

    final void onBackClick(View view) {
        backToList();
    }

    final boolean isDetailMode() {
        return detailMode;
    }


    // Misc

    private void openUrl(String url) {
        // The preference chooses between the external browser via ACTION_VIEW and the in-app
        // WebPageActivity, which gets the address in the "url" extra.
        final boolean useBrowser = LumiPreferences.getInstance(this).shouldOpenLinksExternally();

        // Nothing opens when the activity is not usable; otherwise both paths use the same fade
        // transition.
        if (LayoutUtils.isActivityUsable(this)) {
            if (useBrowser) {
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(viewIntent);
            } else {
                final Intent intent = new Intent(this, WebPageActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    // Swipe to skip

    class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * Zero drag flags turn off reordering; only left and right swipes are handled.
         */
        SwipeCallback() {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The index and brick are kept before removal because the undo action reinserts that
            // same brick at that same index.
            final int removed = viewHolder.getAdapterPosition();
            final Brick removedBrick = bricks.get(removed);
            LikeSkip.dismiss(getApi(), bricks.getTimelineType(), removedBrick, this::showUndoError);
            bricks.remove(removed);
            listAdapter.notifyItemRemoved(removed);

            // Rows near the removed one are rebound, and the pager is refreshed so its pages match
            // the shortened list.
            refreshNeighbours(removed);
            pagerAdapter.notifyDataSetChanged();

            // Skipping the last brick leaves an empty list, so a reload starts at once.
            if (bricks.isEmpty()) {
                refreshLayout.setRefreshing(true);
                refreshData();
            }

            final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            Analytics.event(tracker, Category.List, Action.Skip, "skip from list card", 1L).send();

            final Snackbar snackbar = Snackbar
                    .make(recyclerView, R.string.skipped, Snackbar.LENGTH_SHORT)
                    .setActionTextColor(Resources.getColorFromView(recyclerView, R.color.green))
                    .setAction(R.string.undo, view -> undoSkip(removed, removedBrick, tracker, view));

            // The Snackbar text colour is set through its inner text view, since the Snackbar
            // builder here only sets the action colour.
            TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            snackTextView.setTextColor(Resources.getColor(TimelineListActivity.this, R.color.timeline_block_header_text_color));

            snackbar.show();
        }

        final void showUndoError() {
            Toast.makeText(TimelineListActivity.this, R.string.loadError, Toast.LENGTH_SHORT).show();
        }

        /**
         * Puts the brick back at its old index, notifies both adapters and clears its dismissed
         * mark.
         */
        final void undoSkip(int removed, Brick removedBrick, Tracker tracker, View view) {
            bricks.add(removed, removedBrick);
            listAdapter.notifyItemInserted(removed);
            refreshNeighbours(removed);

            pagerAdapter.notifyDataSetChanged();

            LikeSkip.undismiss(removedBrick);

            Analytics.event(tracker, Category.List, Action.Unskip, "unskip from list card", 1L).send();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // For swipes, the row is drawn with its own translation and fades linearly: with width
            // 400 and dX -100, alpha is 0.75, reaching 0 at a full width.
            if (actionState ==  ItemTouchHelper.ACTION_STATE_SWIPE) {
                final float width = viewHolder.itemView.getWidth();
                final float alpha = 1.0f - Math.abs(dX) / width;
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);
            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // Pull-to-refresh is off while a row is being swiped, so the swipe gesture cannot
            // start a refresh; it comes back on when the state leaves swipe.
            final boolean swiping = (actionState == ItemTouchHelper.ACTION_STATE_SWIPE);
            refreshLayout.setEnabled(!swiping);
        }
    }

    /**
     * Rebinds rows from currentPage-10 up to but not including currentPage+10, clamped to the
     * list; for example, page 3 of 8 rebinds rows 0 to 7.
     */
    final void refreshNeighbours(int currentPage) {
        final int upperBound = Math.min(bricks.size(), currentPage+10);
        for (int i=Math.max(0, currentPage-10); i < upperBound; i+=1) {
            listAdapter.notifyItemChanged(i);
        }
    }
}
