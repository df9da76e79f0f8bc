/*
 * Keeps the toolbar's inbox icon, a right-hand notifications drawer and a notifications list
 * fragment in step for a SwipeContainerActivity. Calls follow the activity lifecycle. onCreate
 * finds the fragment and listens for the drawer opening. onResume finds the inbox menu item and
 * registers a receiver for sync broadcasts, and onPause unregisters that receiver. The unread
 * state lives in LumiPreferences: fresh notifications set it while the drawer is closed, opening
 * the drawer clears it, and each change swaps the icon.
 */
package video.lumi.activity.swipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import video.lumi.R;
import video.lumi.activity.DrawerHelper;
import video.lumi.api.requests.NotificationsRequest;
import video.lumi.fragment.NotificationsFragment;
import video.lumi.preferences.LumiPreferences;

class InAppNotificationHelper implements NotificationsFragment.NotificationsFragmentActivityAdapter {
    final SwipeContainerActivity activity;
    /**
     * Id of the drawer view whose opening counts as reading the notifications.
     */
    final int drawerId;
    NotificationsFragment notificationsFragment;
    private final DrawerHelper drawerHelper;
    private final int fragmentId;
    /**
     * Set in onResume. showUnreadIcon and showReadIcon use it, so they depend on onResume having
     * run.
     */
    private MenuItem notificationItem;
    /**
     * Replaced on each onResume and unregistered in onPause, so each registration is paired with
     * one unregistration.
     */
    private BroadcastReceiver receiver;

    InAppNotificationHelper(SwipeContainerActivity activity, DrawerHelper drawerHelper, int drawerId, int fragmentId) {
        this.activity = activity;
        this.drawerHelper = drawerHelper;
        this.drawerId = drawerId;
        this.fragmentId = fragmentId;
    }

    public void onCreate() {
        // The fragment is looked up by container id rather than created here, so it must already
        // be in the activity.
        notificationsFragment = (NotificationsFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);
        activity.getDrawerLayout().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Every drawer in the layout fires this listener. Only the one with drawerId
                // clears the unread flag and resets the icon.
                if (drawerView.getId() == drawerId) {
                    LumiPreferences.getInstance(activity).setHasUnreadNotifications(false);

                    showReadIcon();
                }
            }
        });
    }

    public void onResume() {
        Toolbar toolbar = activity.getToolbar();
        notificationItem = toolbar.getMenu().findItem(R.id.action_inbox);
        if (notificationItem == null) {
            // Fails fast, because both icon methods and the click listener below need this item.
            throw new IllegalStateException("This activity is missing the notification item in the toolbar.");
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("done.lumi.SyncNotifications".equals(intent.getAction())) {
                    // The cache is cleared before the refresh, so the fragment fetches new data
                    // instead of reusing the old list.
                    NotificationsRequest.invalidateCache();
                    notificationsFragment.refresh();
                }
            }
        };
        IntentFilter filter = new IntentFilter("done.lumi.SyncNotifications");
        // Only senders that hold this permission can deliver the broadcast to this receiver.
        activity.registerReceiver(receiver, filter, "done.lumi.permission.SYNC_NOTIFICATIONS_PERMISSION", null);


        notificationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onNotificationItemClicked(item);
            }
        });

        // Restores the unread icon from the saved flag. When the flag is false, the icon is left
        // as it is.
        if (LumiPreferences.getInstance(activity).hasUnreadNotifications()) {
            showUnreadIcon();
        }
    }

    final boolean onNotificationItemClicked(MenuItem item) {
        drawerHelper.openDrawer(Gravity.RIGHT);
        // Returning true marks the click as handled.
        return true;
    }

    public void onPause() {
        activity.unregisterReceiver(receiver);
    }

    public void refresh() {
        notificationsFragment.refresh();
    }

    @Override
    public void onListScrollStateChanged(int state) {
        // Lock changes apply only while the drawer is open.
        if (drawerHelper.isDrawerOpen(Gravity.RIGHT)) {
            // keep the drawer locked open while the list is being dragged
            int lockMode;
            if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                lockMode = DrawerLayout.LOCK_MODE_LOCKED_OPEN;
            } else {
                // Any other state, such as idle or settling, unlocks the drawer again, so it can
                // be swiped shut once the drag ends.
                lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
            }
            drawerHelper.setDrawerLockMode(Gravity.RIGHT, lockMode);
        }
    }

    @Override
    public void onFreshNotifications() {
        // While the drawer is open the list is in view, so fresh notifications are not marked
        // unread.
        if (!drawerHelper.isDrawerOpen(Gravity.RIGHT)) {
            LumiPreferences.getInstance(activity).setHasUnreadNotifications(true);

            showUnreadIcon();
        }
    }

    private void showUnreadIcon() {
        notificationItem.setIcon(R.drawable.ic_inbox_unread);
    }

    final void showReadIcon() {
        notificationItem.setIcon(R.drawable.ic_inbox);
    }
}
