/*
 * Shows a vertically snapping, pull-to-refresh list of video bricks for one topic, one site or the
 * digest feed. The abstract base builds the shared views in onCreateView and creates a
 * VideoController over the API obtained in onAttach. Each nested subclass supplies two hooks:
 * bindListener registers a controller listener, and loadVideos starts the matching request.
 * Results come back through onVideosLoaded or onLoadError, which update the adapter, the refresh
 * spinner and the empty message. Subclasses must inflate rootView before calling the base
 * onCreateView, because every view lookup there reads from it. onDestroy releases the adapter's
 * players and cancels pending API requests.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;

import fr.nicolaspomepuy.apprate.AppRate;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.layout.ImprovedSwipeRefreshLayout;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Resources;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewWithEmpty;

/**
 * Base for the three timeline variants, where a subclass decides only what to load and which
 * controller callbacks to listen to.
 */
public abstract class VideoInterestTimelineFragment extends Fragment {

    protected ImprovedSwipeRefreshLayout swipeRefresh;
    protected VideoController controller;
    protected VideoListAdapter adapter;

    private RecyclerViewWithEmpty recyclerView;

    /**
     * Each subclass inflates this before calling super.onCreateView; it is null until then, so the
     * lookups in the base depend on that order.
     */
    protected View rootView;

    /**
     * Set in onAttach, which the framework calls before onCreateView, so it is ready when the
     * controller and adapter are built.
     */
    private LumiApi api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Toolbar toolbar = Views.findViewInView(rootView, R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_small);
        toolbar.setNavigationOnClickListener(this::openOnboarding);

        // A new controller is created for each view creation, and it must exist before
        // bindListener attaches the subclass listener to it.
        controller = new VideoController(api);

        swipeRefresh = Views.findViewInView(rootView, R.id.timeline_refresh_layout);
        swipeRefresh.setColorSchemeColors(
                Resources.getColorFromView(rootView, R.color.swipe_refresh_1),
                Resources.getColorFromView(rootView, R.color.swipe_refresh_2),
                Resources.getColorFromView(rootView, R.color.swipe_refresh_3),
                Resources.getColorFromView(rootView, R.color.swipe_refresh_4)
        );
        swipeRefresh.setOnRefreshListener(this::reload);
        // The spinner settles 100dp below the top without scaling, for example 300px on a screen
        // with density 3.
        swipeRefresh.setProgressViewEndTarget(false, (int) LayoutUtils.dpToPx(getContext(), 100f));
        swipeRefresh.setRefreshing(true);

        adapter = new VideoListAdapter(getActivity(), api, usesDigestLayout());
        recyclerView = Views.findViewInView(rootView, R.id.brick_container);
        View emptyView = Views.findViewInView(rootView, R.id.empty_view);

        // This text stays in the empty view until a result or an error replaces it.
        showEmptyMessage(R.string.loading, false);

        recyclerView.setEmptyView(emptyView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setAdapter(adapter);

        // Using linear snap helper allows us to get ONE thing being fully visible at a time.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setOnFlingListener(snapHelper);

        recyclerView.addItemDecoration(new FadeDecoration(this));

        // The listener is registered before loadVideos runs so that the first response has a
        // receiver.
        bindListener();

        swipeRefresh.setRefreshing(true);
        loadVideos();

        return rootView;
    }

    final void openOnboarding(View v) {
        VideoOnboardingActivity.start(getActivity());
    }

    /**
     * Passed to the adapter when it is created; only the digest variant returns true.
     */
    protected boolean usesDigestLayout() {
        return false;
    }

    abstract void bindListener();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment is passed as the owner along with the activity; onDestroy cancels this
        // API's requests.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(activity, this);
    }

    abstract void loadVideos();

    /**
     * The retry button is made invisible rather than gone, so it keeps its space in the layout.
     */
    protected void showEmptyMessage(int messageResource, boolean showButton) {
        TextView empty = Views.findViewInView(rootView, R.id.empty_message);
        empty.setText(messageResource);
        Button retry = Views.findViewInView(rootView, R.id.retry);
        if (showButton) {
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(this::onRetryClick);
        } else {
            retry.setVisibility(View.INVISIBLE);
        }
    }

    final void onRetryClick(View v) {
        swipeRefresh.setRefreshing(true);
        reload();
    }

    /**
     * Called from a subclass listener. The empty text switches to upstream_empty before the bricks
     * are set, so an empty result shows that message instead of the loading text.
     */
    protected void onVideosLoaded(Brick[] videos) {
        showEmptyMessage(R.string.upstream_empty, false);
        swipeRefresh.setRefreshing(false);
        adapter.setBricks(videos);
        // Make it move just a tiny bit down, which will snap to the next video.
        recyclerView.fling(0, 200);

        AppRate appRate = LumiApplication.getApplicationInstance().getAppRate();
        // getAppRate may return null, and the prompt appears only when the library reports that it
        // is due.
        if (appRate != null && appRate.shouldShowPrompt()) {
            Log.d("VideoInterestTimeline", "AppRate should show");
            appRate.showPrompt(getActivity());
        }
    }

    /**
     * The list content is left as it was; only the empty message changes, and the retry button is
     * shown with it.
     */
    protected void onLoadError(VolleyError error) {
        showEmptyMessage(R.string.unknown_error, true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Used by both pull-to-refresh and retry. It reruns the subclass request, whose listener was
     * bound once in onCreateView.
     */
    final void reload() {
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Players are released first, then requests still in flight are cancelled.
        adapter.releasePlayers();
        api.cancelRequests();
    }

    /**
     * Dims each visible child whose centre is more than one fifteenth of the list height from the
     * list's centre, so the video that snapped into the middle stays undimmed.
     */
    private class FadeDecoration extends RecyclerView.ItemDecoration {

        final VideoInterestTimelineFragment fragment;

        FadeDecoration(VideoInterestTimelineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

            // Loaded on every draw pass and reused for all children in that pass; bounds and alpha
            // are set again before each draw.
            Drawable overlay = fragment.getResources().getDrawable(R.drawable.overlay_video);
            int parentHeight = parent.getHeight();
            int center = parentHeight / 2;

            // Example: a 1500px list has a centre of 750 and a hideSize of 100, so a child centred
            // between 650 and 850 gets no overlay.
            int hideSize = parentHeight / 15;

            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);

                int top = layoutManager.getDecoratedTop(view);
                int bottom = layoutManager.getDecoratedBottom(view);
                int left = layoutManager.getDecoratedLeft(view);
                int right = layoutManager.getDecoratedRight(view);

                int viewCenter = (top + bottom)/2;
                int distanceToCenter = Math.abs(center - viewCenter);

                if (distanceToCenter > hideSize) {
                    drawFade(c, overlay, parentHeight, top, bottom, left, right, distanceToCenter);
                }
            }
        }

        private void drawFade(Canvas c, Drawable overlay, int parentHeight, int top, int bottom, int left, int right, int distanceToCenter) {
            // Alpha grows linearly with distance and is capped at 240 out of 255. For a 1500px
            // list, a distance of 500 gives 500*528/1500 = 176, and the cap is reached at about
            // 682px.
            overlay.setAlpha(Math.min(240, (int) (distanceToCenter * 528. / parentHeight)));
            overlay.setBounds(left, top, right, bottom);
            overlay.draw(c);
        }
    }

    public static class TopicVideoInterestTimelineFragment extends VideoInterestTimelineFragment {

        private Topic topic;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_video, container, false);

            // The arguments must hold a Topic under interest_object; a missing value throws, and
            // any other Parcelable type fails the cast below.
            Parcelable interestObject = getArguments().getParcelable("interest_object");
            if (interestObject == null)
                throw new RuntimeException("Interest object not supplied");
            topic = (Topic) interestObject;

            TextView header = Views.findViewInView(rootView, R.id.page_header);
            header.setText(topic.getDisplayName());

            // rootView has already been set above, as the base class requires.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        void bindListener() {

            // Only the topic callbacks are overridden; other controller events fall through to
            // SimpleListener.
            controller.addListener(new VideoController.SimpleListener() {
                @Override
                public void onTopicBricksLoaded(Brick[] bricks) {
                    TopicVideoInterestTimelineFragment.this.onVideosLoaded(bricks);
                }

                @Override
                public void onTopicBricksError(VolleyError error) {
                    onLoadError(error);
                }
            });
        }

        @Override
        void loadVideos() {
            controller.loadTopicBricks(topic);
        }
    }

    public static class SiteVideoInterestTimelineFragment extends VideoInterestTimelineFragment {

        private Site site;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_video, container, false);

            // Same contract as the topic variant, except that the value must be a Site.
            Parcelable interestObject = getArguments().getParcelable("interest_object");
            if (interestObject == null)
                throw new RuntimeException("Interest object not supplied");
            site = (Site) interestObject;

            TextView header = Views.findViewInView(rootView, R.id.page_header);
            header.setText(site.getDisplayName());

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        void bindListener() {

            // Only the site callbacks are overridden, so topic and feed results from the
            // controller are ignored here.
            controller.addListener(new VideoController.SimpleListener() {
                @Override
                public void onSiteBricksLoaded(Brick[] bricks) {
                    SiteVideoInterestTimelineFragment.this.onVideosLoaded(bricks);
                }

                @Override
                public void onSiteBricksError(VolleyError error) {
                    onLoadError(error);
                }
            });
        }

        @Override
        void loadVideos() {
            controller.loadSiteBricks(site);
        }
    }

    /**
     * Needs no arguments; it loads the feed and asks the adapter for the digest layout.
     */
    public static class DigestVideoTimelineFragment extends VideoInterestTimelineFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_video, container, false);

            TextView header = Views.findViewInView(rootView, R.id.page_header);
            header.setText(R.string.page_title_digest_video);

            super.onCreateView(inflater, container, savedInstanceState);

            // Replaces the loading text the base has just set; onVideosLoaded later changes it to
            // upstream_empty.
            showEmptyMessage(R.string.digest_empty, false);
            return rootView;
        }

        @Override
        protected boolean usesDigestLayout() {
            return true;
        }

        @Override
        void bindListener() {
            // Only the feed callbacks are handled.
            controller.addListener(new VideoController.SimpleListener() {
                @Override
                public void onFeedLoaded(Brick[] bricks) {
                    DigestVideoTimelineFragment.this.onVideosLoaded(bricks);
                }

                @Override
                public void onFeedError(VolleyError error) {
                    onLoadError(error);
                }
            });
        }

        @Override
        void loadVideos() {
            controller.loadFeed();
        }
    }
}
