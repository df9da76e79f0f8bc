/*
 * Standalone screen with the same snapping, fading video list, filled by the controller's general
 * video request instead of a topic, site or feed. onCreate wires the toolbar menu, the list, the
 * overlay decoration, a scroll listener, the adapter and a controller listener, then starts the
 * first load with the spinner showing. Pull-to-refresh and the retry button both reach reload, and
 * onDestroy releases the adapter's players.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;

import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.api.data.Brick;
import video.lumi.layout.ImprovedSwipeRefreshLayout;
import video.lumi.utils.Resources;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewWithEmpty;

public class VideoListActivity extends LumiActivity {

    ImprovedSwipeRefreshLayout swipeRefresh;
    VideoListAdapter adapter;

    private RecyclerViewWithEmpty recyclerView;
    private Toolbar mToolbar;
    private VideoController controller;

    /**
     * Starts this screen with no extras.
     */
    public static void openActivity(Activity activity) {
        Intent intent = new Intent(activity, VideoListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        mToolbar.inflateMenu(R.menu.menu_main);
        mToolbar.getMenu().findItem(R.id.menu_item_onboarding).setOnMenuItemClickListener(this::onOnboardingItemClick);

        // The controller and the adapter both use the API returned by the inherited getApi().
        controller = new VideoController(getApi());

        recyclerView = Views.findViewInActivity(this, R.id.brick_container);
        View emptyView = Views.findViewInActivity(this, R.id.empty_view);

        showEmptyMessage(R.string.loading, false);

        recyclerView.setEmptyView(emptyView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Using linear snap helper allows us to get ONE thing being fully visible at a time.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setOnFlingListener(snapHelper);
        // The same fade as in the fragment timelines, except for the alpha factor in drawFade.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);

                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

                Drawable overlay = getResources().getDrawable(R.drawable.overlay_video);
                int parentHeight = parent.getHeight();
                int center = parentHeight / 2;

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
                // Integer arithmetic. A factor of 480 means the cap of 240 is reached at half the
                // list height; for a 1500px list, a distance of 500 gives 500*480/1500 = 160.
                overlay.setAlpha(Math.min(240, distanceToCenter * 480 / parentHeight));
                overlay.setBounds(left, top, right, bottom);
                overlay.draw(c);
            }
        });
        // When scrolling stops, only the middle attached child shows its loading state. With 3
        // children that is index 1. Padding children hold no VideoViewHolder and are skipped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = recyclerView.getChildAt(i);
                    if (!(recyclerView.getChildViewHolder(child) instanceof VideoViewHolder)) {
                        continue;
                    }
                    VideoViewHolder holder = (VideoViewHolder) recyclerView.getChildViewHolder(child);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // childCount / 2 is the true middle only for odd counts; with 2 children
                        // it picks index 1, and with 4 children it picks index 2.
                        if (i == childCount / 2) {
                            holder.showLoading();
                        } else {
                            holder.hideLoading();
                        }
                    }
                }
            }
        });

        adapter = new VideoListAdapter(this, getApi(), false);
        recyclerView.setAdapter(adapter);

        // The callbacks read swipeRefresh, which is assigned further down; they follow the
        // loadVideos call at the end of onCreate, after the field is set.
        controller.addListener(new VideoController.SimpleListener() {
            @Override
            public void onVideosLoaded(Brick[] bricks) {
                // Only the spinner and the adapter change here; the empty message keeps its
                // loading text.
                swipeRefresh.setRefreshing(false);
                adapter.setBricks(bricks);
            }

            @Override
            public void onVideosError(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                showEmptyMessage(R.string.unknown_error, true);
            }
        });

        swipeRefresh = Views.findViewInActivity(this, R.id.timeline_refresh_layout);
        swipeRefresh.setColorSchemeColors(
                Resources.getColor(this, R.color.swipe_refresh_1),
                Resources.getColor(this, R.color.swipe_refresh_2),
                Resources.getColor(this, R.color.swipe_refresh_3),
                Resources.getColor(this, R.color.swipe_refresh_4)
        );
        swipeRefresh.setOnRefreshListener(this::reload);
        swipeRefresh.setRefreshing(true);

        controller.loadVideos();
    }

    /**
     * Returning true marks the menu click as handled.
     */
    final boolean onOnboardingItemClick(MenuItem menuItem) {
        VideoOnboardingActivity.start(this);
        return true;
    }

    /**
     * Same behaviour as the fragment version: the retry button is hidden as invisible, so it keeps
     * its layout space.
     */
    private void showEmptyMessage(int messageResource, boolean showButton) {
        TextView empty = Views.findViewInActivity(this, R.id.empty_message);
        empty.setText(messageResource);
        Button retry = Views.findViewInActivity(this, R.id.retry);
        if (showButton) {
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(this::onRetryClick);
        } else {
            retry.setVisibility(View.INVISIBLE);
        }
    }

    final void onRetryClick(View view) {
        swipeRefresh.setRefreshing(true);
        reload();
    }

    /**
     * Does not turn the spinner on itself; retry does that beforehand, and the pull gesture
     * already shows it.
     */
    final void reload() {
        controller.loadVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the players are released here; pending API requests are not cancelled by this
        // screen.
        adapter.releasePlayers();
    }
}
