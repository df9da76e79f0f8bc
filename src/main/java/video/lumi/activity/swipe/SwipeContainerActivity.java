/*
 * Drives a stack of cards. SwipeReaderAdapter loads and holds the items and their fragments,
 * StackView reports swipes, and each swipe becomes a like or dismiss through LikeSkip, an
 * analytics event and an undo offer before the card is removed. Cards call back through the
 * ActionAdapter methods to push items, dismiss themselves, open the comments panel or put an
 * action in the toolbar. The item list survives recreation through the saved state. A card gets
 * this activity as its action adapter only once the activity is resumed and the card's view
 * exists; onCurrentItemChanged and onPostResume both lead there.
 */
package video.lumi.activity.swipe;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.BurgerHelper;
import video.lumi.activity.DrawerHelper;
import video.lumi.activity.LumiActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.fragment.NotificationsFragment;
import video.lumi.fragment.bricklist.BrickListCustomiser;
import video.lumi.slidingpanel.SlidingUpPanelFragment;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.PageFragment;
import video.lumi.swipe.StackView;
import video.lumi.swipe.SwipeReaderAdapter;
import video.lumi.swipe.SwipeableFragment;
import video.lumi.swipe.SwipeableItem;
import video.lumi.swipe.UndoView;
import video.lumi.timeline.LikeSkip;
import video.lumi.utils.Views;

/**
 * Base of the swipe readers: a stack of cards (like = swipe right, skip = swipe left) fed by a
 * {@link SwipeReaderAdapter}, with the burger drawer, the notifications drawer and the undo bar.
 */
public abstract class SwipeContainerActivity extends LumiActivity
        implements SwipeableFragment.SwipeableFragmentAdapter, ActionAdapter, NotificationsFragment.NotificationsFragmentActivityAdapter {

    private static final String ITEMS_STATE = "swipeableItems";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private DrawerHelper drawerHelper;
    private BurgerHelper burgerHelper;
    private InAppNotificationHelper notificationHelper;
    private SwipeReaderAdapter readerAdapter;
    private TimelineType timelineType;
    private UndoView undoView;
    /**
     * The last card handed this activity, so repeated resumes do not set the adapter on the same
     * card again.
     */
    private SwipeableFragment activeFragment;
    /**
     * Only the latest swipe can be undone, and undoLastAction clears this after one use.
     */
    private SwipeableItem lastItem;
    private boolean lastLiked;
    /**
     * True between onResume and onPause; card activation waits for it.
     */
    private boolean resumed;

    /**
     * Asked for once in onCreate. It also fixes the timeline type used for every like and dismiss.
     */
    protected abstract BrickListCustomiser getBrickListCustomiser();

    protected boolean supportsInAppNotifications() {
        return true;
    }

    protected boolean hasBurgerMenu() {
        return true;
    }

    /**
     * A like moved the stack on to the next card.
     */
    protected void onBrickChanged(Brick brick) {
    }

    /**
     * Called with the skipped brick while it is still first in the stack.
     */
    protected void onBrickSkipped(Brick brick) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_container);
        toolbar = Views.findViewInActivity(this, R.id.toolbar);
        drawerLayout = Views.findViewInActivity(this, R.id.drawer_layout);
        NavigationView navigationView = Views.findViewInActivity(this, R.id.drawer_menu);
        drawerHelper = new DrawerHelper(drawerLayout, navigationView);
        toolbar.inflateMenu(R.menu.swipe_container);
        // Must come after the menu is inflated; before that there is no toggle_saved item, and
        // runAction would return without hiding it.
        runAction(null);

        if (hasBurgerMenu()) {
            burgerHelper = new BurgerHelper(this, getApi(), drawerHelper);
            burgerHelper.setupToolbar(toolbar);
        }
        if (supportsInAppNotifications()) {
            notificationHelper = new InAppNotificationHelper(this, drawerHelper, R.id.notifications_drawer, R.id.notifications_fragment);
            notificationHelper.onCreate();
        } else {
            toolbar.getMenu().findItem(R.id.action_inbox).setVisible(false);
            // Without notifications the right-hand drawer is locked closed, so it cannot be swiped
            // open.
            drawerHelper.setDrawerLockMode(Gravity.RIGHT, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        undoView = Views.findViewInActivity(this, R.id.undo_view);
        BrickListCustomiser customiser = getBrickListCustomiser();
        timelineType = customiser.getTimelineType();
        readerAdapter = new SwipeReaderAdapter(getSupportFragmentManager(), this, this, customiser);
        readerAdapter.setOnCurrentItemChangedListener(this::onCurrentItemChanged);
        // Restored items go in before the adapter reaches the StackView, and bricks are loaded
        // only when nothing was restored, so a rotation keeps the stack without a new fetch.
        if (savedInstanceState != null) {
            ArrayList<SwipeableItem> items = savedInstanceState.getParcelableArrayList(ITEMS_STATE);
            if (items != null) {
                readerAdapter.setItems(items);
            }
        }
        StackView stackView = Views.findViewInActivity(this, R.id.stack_view);
        stackView.setAdapter(readerAdapter);
        stackView.setOnSwipeListener(this::onCardSwiped);
        if (readerAdapter.getItemCount() == 0) {
            readerAdapter.loadBricks();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(ITEMS_STATE, readerAdapter.getItems());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (notificationHelper != null) {
            notificationHelper.onResume();
        }
        if (burgerHelper != null) {
            burgerHelper.bindToolbar(toolbar);
        }
        // The network receiver is registered only while the screen is resumed, and onPause
        // unregisters it, keeping the two calls paired.
        readerAdapter.registerNetworkReceiver();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Done here rather than in onResume, so that fragments resumed together with the activity
        // already have their views.
        activateCurrentCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (notificationHelper != null) {
            notificationHelper.onPause();
        }
        readerAdapter.unregisterNetworkReceiver();
    }

    @Override
    public void onBackPressed() {
        SwipeableFragment fragment = readerAdapter.getCurrentFragment();
        SlidingUpPanelFragment panel = (SlidingUpPanelFragment) getFragmentManager().findFragmentById(R.id.swipe_panel_container);
        // Back is handled in this order: the comments panel first, then any open drawer, then the
        // current card. Only if none of them takes it does the activity go back.
        if (panel != null && panel.onBackPressed()) {
            return;
        }
        if (drawerHelper.isAnyDrawerOpen()) {
            drawerHelper.closeAllDrawers();
        } else if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Cards start activities through this activity, so their results are handed to the card.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card that is current when the result arrives gets it, even if another card started
        // the activity.
        SwipeableFragment fragment = readerAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void onCurrentItemChanged(SwipeableItem item) {
        // Hides the previous card's toolbar action; the new card offers its own once it is
        // activated.
        runAction(null);
        // While the activity is paused, onPostResume does the activation instead.
        if (resumed) {
            activateCurrentCard();
        }
    }

    /**
     * Hands this activity as action adapter to a card once its view exists.
     */
    private void activateCurrentCard() {
        SwipeableFragment fragment = readerAdapter.getCurrentFragment();
        // A card whose view is not created yet is skipped, and a later item change or resume tries
        // again.
        if (fragment != null && fragment != activeFragment && fragment.getView() != null) {
            activeFragment = fragment;
            // PageFragment cards take the adapter through their own setter; other cards take it
            // through onActionAdapterSet.
            if (fragment instanceof PageFragment) {
                ((PageFragment) fragment).setActionAdapter(this);
            } else {
                fragment.onActionAdapterSet(this);
            }
        }
    }

    final void onCardSwiped(boolean right) {
        SwipeableItem item = readerAdapter.getCurrentItem();
        // Cards without a brick give null here. They are removed without a like, event or undo
        // offer, and the earlier undo stays available.
        Brick brick = item != null ? SwipeableItem.getBrick(item) : null;
        if (brick != null) {
            lastItem = item;
            lastLiked = right;
            if (right) {
                LikeSkip.like(getApi(), timelineType, brick, this::showActionError);
                Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Reader, Analytics.Action.Like, "swipe", 1L).send();
                undoView.show(UndoView.Action.LIKE, item, this);
            } else {
                LikeSkip.dismiss(getApi(), timelineType, brick, this::showActionError);
                Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Reader, Analytics.Action.Skip, "swipe", 1L).send();
                undoView.show(UndoView.Action.SKIP, item, this);
            }
        }
        // The hooks run while the swiped card is still first, so a card they push comes next.
        if (brick != null) {
            if (right) {
                ArrayList<SwipeableItem> items = readerAdapter.getItems();
                // Example: with the stack [A, B, C] and A swiped right, A is liked, onBrickChanged
                // gets B, and then A is removed, leaving [B, C]. With only A in the stack, the
                // hook gets null.
                onBrickChanged(items.size() > 1 ? SwipeableItem.getBrick(items.get(1)) : null);
            } else {
                onBrickSkipped(brick);
            }
        }
        readerAdapter.removeCurrentItem();
    }

    final void showActionError() {
        Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes back the last like or skip and shows its card again.
     */
    public void undoLastAction() {
        if (lastItem == null) {
            return;
        }
        Brick brick = SwipeableItem.getBrick(lastItem);
        if (lastLiked) {
            // Unliking goes through the API, while undismiss needs only the brick.
            LikeSkip.unlike(getApi(), brick);
        } else {
            LikeSkip.undismiss(brick);
        }
        // The card returns to the top of the stack, and the whole list is redrawn.
        readerAdapter.pushItemFirst(lastItem);
        lastItem = null;
        readerAdapter.notifyDataSetChanged();
    }

    /**
     * A comment notification (intent action given) carries its brick in a Bundle under "brick":
     * that brick is shown first in the stack, with its comments panel.
     */
    protected void openNotifiedBrick(Intent intent, String action) {
        // The constant is compared first, so an intent without an action simply does not match.
        if (action.equals(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra("brick");
            // The brick sits inside a nested Bundle extra, not directly on the intent.
            Brick brick = bundle != null ? bundle.getParcelable("brick") : null;
            if (brick != null) {
                readerAdapter.pushItemFirst(new SwipeableItem(SwipeableItem.BRICK, timelineType, brick));
                readerAdapter.notifyDataSetChanged();
                // Opens the panel for the current item, which the push has just made this brick.
                showLikesPanel();
            }
        }
    }

    @Override
    public void dismissPage(boolean viewed) {
        // The card leaves once its click handler is done: cards still use their context after this.
        SwipeableItem item = readerAdapter.getCurrentItem();
        toolbar.post(() -> {
            // The identity check leaves the stack alone if it has moved on to another card before
            // the posted removal runs.
            if (item != null && readerAdapter.getCurrentItem() == item) {
                readerAdapter.removeCurrentItem();
            }
        });
    }

    @Override
    public void showLikesPanel() {
        SwipeableItem item = readerAdapter.getCurrentItem();
        Brick brick = item != null ? SwipeableItem.getBrick(item) : null;
        if (brick != null) {
            SlidingUpPanelFragment panel = SlidingUpPanelFragment.newInstance(brick);
            // replace keeps at most one panel in the container, so opening the comments of another
            // card swaps the panel.
            getFragmentManager().beginTransaction().replace(R.id.swipe_panel_container, panel).commit();
        }
    }

    @Override
    public void pushItemNext(SwipeableItem item) {
        // The item goes right after the current card, so it is shown next.
        readerAdapter.pushItemNext(item);
        readerAdapter.notifyDataSetChanged();
    }

    @Override
    public void fetchNewContent() {
        readerAdapter.refreshBricks();
    }

    /**
     * Offers the page's action as a toolbar item; null hides it.
     */
    @Override
    public void runAction(Runnable action) {
        MenuItem toggleSavedItem = toolbar.getMenu().findItem(R.id.toggle_saved);
        // Screens that replace the toolbar menu have no such item.
        if (toggleSavedItem == null) {
            return;
        }
        toggleSavedItem.setVisible(action != null);
        // Returning true marks the click as handled. A null action also drops the old listener, so
        // the hidden item keeps no stale action.
        toggleSavedItem.setOnMenuItemClickListener(action == null ? null : item -> {
            action.run();
            return true;
        });
    }

    @Override
    public void onListScrollStateChanged(int newState) {
        // Forwarded only when in-app notifications are enabled; otherwise the helper was never
        // created.
        if (notificationHelper != null) {
            notificationHelper.onListScrollStateChanged(newState);
        }
    }

    @Override
    public void onFreshNotifications() {
        if (notificationHelper != null) {
            notificationHelper.onFreshNotifications();
        }
    }

    public SwipeableItem getCurrentItem() {
        return readerAdapter.getCurrentItem();
    }

    public BurgerHelper getBurgerHelper() {
        return burgerHelper;
    }

    public DrawerHelper getDrawerHelper() {
        return drawerHelper;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }
}
