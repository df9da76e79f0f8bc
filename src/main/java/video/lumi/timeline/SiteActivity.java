/*
 * Shows one Site's timeline and lets the user follow or unfollow that site from the toolbar. The
 * site arrives as a Parcelable intent extra and is handed to a customiser that loads pages with
 * LumiApi.getSiteTimeline. The follow state starts as not following, is corrected when the user's
 * followed sites load, and is then kept in the following field by updateFollowIcon. A follow click
 * updates the icon at once, disables the item until the server replies, and restores the earlier
 * icon if the request fails.
 */
package video.lumi.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Site;
import video.lumi.api.requests.BricksRequest;
import video.lumi.fragment.bricklist.BrickListCustomiser;

public class SiteActivity extends TimelineListActivity {

    private Site site;
    private MenuItem followMenuItem;
    private boolean following = false;

    @Override
    protected BrickListCustomiser getCustomiser() {
        return new SiteBrickListCustomiser(this, this, site);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent == null) {
            throw new IllegalStateException("Invalid site.");
        }

        // Read before super.onCreate so that site is already set if the superclass's setup asks
        // getCustomiser for the list customiser.
        site = intent.getParcelableExtra("site");

        super.onCreate(savedInstanceState);
        setupView();
    }

    private void setupView() {

        Toolbar toolbar = getToolbar();
        toolbar.setTitle(site.getDisplayName());

        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setNavigationOnClickListener(this::onCloseClicked);

        // Clearing first leaves only the site menu's items on the toolbar.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.site_menu);
        followMenuItem = toolbar.getMenu().findItem(R.id.menu_action_follow_site);
        followMenuItem.setOnMenuItemClickListener(this::onFollowMenuClicked);
        // Shows not following until getMySites answers. followMenuItem must be assigned above,
        // because updateFollowIcon dereferences it.
        updateFollowIcon(false);

        getApi().getMySites(this::onFollowListLoaded, this::onFollowListError);
    }

    final void onCloseClicked(View v) {
        finish();
    }

    /**
     * Each entry is matched with equals; an empty list means not following.
     */
    final void onFollowListLoaded(List<Site> sites) {
        // Stops at the first equal entry, and the result replaces whatever state the icon showed
        // until now.
        boolean found = false;
        for (Site someSite : sites) {
            if (site.equals(someSite)) {
                found = true;
                break;
            }
        }

        updateFollowIcon(found);
    }

    final void onFollowListError(VolleyError error) {
        Log.w("SiteActivity", String.format("Cannot fetch follow state for %s", site), error);
        // A failed lookup falls back to not following, so the next click sends a follow request.
        updateFollowIcon(false);
    }

    @Override
    protected void setDetailMode(boolean on) {
        // In detail mode the navigation button returns to the list instead of closing the
        // activity.
        if (on) {
            getToolbar().setNavigationOnClickListener(this::onLeaveClicked);
        } else {
            getToolbar().setNavigationOnClickListener(this::onBackClicked);
        }
    }

    final void onLeaveClicked(View v) {
        backToList();
    }

    final void onBackClicked(View v) {
        finish();
    }

    @SuppressLint("ShowToast")
    final boolean onFollowMenuClicked(MenuItem item) {
        LumiApplication lumiApplication = LumiApplication.getApplicationInstance();
        Tracker tracker = lumiApplication.getTracker();
        // The request is chosen from the state shown before this click: following=true sends
        // unfollowSites, and following=false sends followSites.
        if (following) {
            getApi().unfollowSites(Collections.singletonList(site), (success) -> onRemoveSaved(tracker, success), (error) -> onRemoveError(error));
        } else {
            getApi().followSites(Collections.singletonList(site), (success) -> onAddSaved(tracker, success), (error) -> onAddError(error));
        }
        followMenuItem.setEnabled(false);
        // The icon flips before the reply arrives. The disabled item keeps a second request from
        // being sent while this one is pending.
        updateFollowIcon(!following);

        return true;
    }

    private void onRemoveSaved(Tracker tracker, Boolean success) {
        followMenuItem.setEnabled(true);
        Analytics.event(tracker, Category.Site, Action.RemoveSite, site.getDisplayName(), 1L).send();
    }

    final void onRemoveError(VolleyError error) {
        followMenuItem.setEnabled(true);
        // Puts back the state shown before the click; for example, a failed unfollow returns the
        // icon to following.
        updateFollowIcon(true);
        Toast.makeText(this, R.string.toast_following_site_failed, Toast.LENGTH_SHORT).show();
    }

    final void onAddSaved(Tracker tracker, Boolean success) {
        followMenuItem.setEnabled(true);
        Analytics.event(tracker, Category.Site, Action.AddSite, site.getDisplayName(), 1L).send();
    }

    final void onAddError(VolleyError error) {
        followMenuItem.setEnabled(true);
        // Puts back not following after a failed follow. Both failures show the same toast.
        updateFollowIcon(false);
        Toast.makeText(this, R.string.toast_following_site_failed, Toast.LENGTH_SHORT).show();
    }

    private void updateFollowIcon(boolean isFollowing) {
        if (!isFollowing) {
            followMenuItem.setIcon(null);
            followMenuItem.setTitle(R.string.action_follow_site);
            following = false;
        } else {
            followMenuItem.setIcon(R.drawable.ic_favorite_white_24);
            followMenuItem.setTitle(R.string.action_unfollow_site);
            following = true;
        }
        // following always ends equal to isFollowing, so it mirrors what the menu item shows.
        following = isFollowing;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home closes the activity, yet the item still goes on to the superclass handler.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Starts a new SiteActivity for the incoming site and closes this one, since site is only
        // read in onCreate.
        start(this, intent.getParcelableExtra("site"));
        finish();
    }

    public static void start(Activity activity, Site site) {
        Intent intent = new Intent(LumiApplication.getContext(), SiteActivity.class);
        intent.putExtra("site", site);
        activity.startActivity(intent);
    }

    static class SiteBrickListCustomiser extends BrickListCustomiser {

        private final Site site;

        protected SiteBrickListCustomiser(Context context, Object tag, Site site) {
            super(context, tag);

            this.site = site;
        }

        @Override
        public Request createRequest(Map<String, String> params, boolean freshStart,
                Response.Listener<BricksRequest.BricksResult> requestResultListener, Response.ErrorListener errorListener) {
            // Unlike the personal timeline, this request passes freshStart on, together with the
            // site's URL.
            return getLumiApi().getSiteTimeline(site.getUrl(), freshStart, params, requestResultListener, errorListener);
        }

        @Override
        public TimelineType getTimelineType() {
            return TimelineType.Site;
        }
    }

}
