/*
 * Routes drawer calls to one DrawerLayout, addressing the side drawers by gravity and the burger
 * drawer by its NavigationView.
 */
package video.lumi.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

/**
 * Thin wrapper around a DrawerLayout and the NavigationView of its burger drawer.
 */
public class DrawerHelper {

    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;

    public DrawerHelper(DrawerLayout drawerLayout, NavigationView navigationView) {
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    public void openDrawer(int gravity) {
        drawerLayout.openDrawer(gravity);
    }

    public void closeDrawerIfOpen(int gravity) {
        if (drawerLayout.isDrawerOpen(gravity)) {
            // Checked first, so a call with that drawer closed does nothing.
            drawerLayout.closeDrawer(gravity);
        }
    }

    /**
     * False when there is no drawer for the gravity.
     */
    public boolean isDrawerOpen(int gravity) {
        return drawerLayout.isDrawerOpen(gravity);
    }

    public boolean isAnyDrawerOpen() {
        // True when either the left or the right drawer is open; the swipe screens use this so
        // that back closes the drawers first.
        return drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    public void closeAllDrawers() {
        drawerLayout.closeDrawers();
    }

    /**
     * A disabled burger drawer is closed and locked, so it opens neither by swipe nor by the
     * toolbar. Other drawers keep their lock mode.
     */
    public void setEnabled(boolean enabled) {
        // Locking by the NavigationView, not by gravity, targets the burger drawer whichever side
        // it sits on.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                navigationView);
    }

    public void setDrawerLockMode(int gravity, int lockMode) {
        // The arguments come in the opposite order to DrawerLayout's, with the lock mode second
        // here.
        drawerLayout.setDrawerLockMode(lockMode, gravity);
    }
}
