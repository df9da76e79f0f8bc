/*
 * Builds a toolbar screen whose ViewPager holds the two suggestion lists, with the tab strip
 * taking its labels from the adapter's page titles. The screen can be launched plainly or for a
 * result. The activity sets no result itself, so closing it with the back arrow gives
 * RESULT_CANCELED.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import video.lumi.R;
import video.lumi.findfriends.FollowSuggestionsFragment;
import video.lumi.findfriends.InviteSuggestionsFragment;
import video.lumi.utils.Views;

/**
 * Find friends screen with two tabs: people to follow (FollowSuggestionsFragment) and friends to
 * invite (InviteSuggestionsFragment).
 */
public class FindFriendsActivity extends LumiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);

        Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
        toolbar.setTitle(R.string.activity_find_friends_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        ViewPager pager = Views.findViewInActivity(this, R.id.activity_find_friends_pager);
        // The fragment manager keeps the page fragments, so after recreation getItem is not called
        // again for pages it already holds.
        pager.setAdapter(new FindFriendsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabs = Views.findViewInActivity(this, R.id.activity_find_friends_tabs);
        // setupWithViewPager creates one tab per page and keeps the selected tab and the shown
        // page in step.
        tabs.setupWithViewPager(pager);
    }

    final void onNavigationClick(View v) {
        finish();
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, FindFriendsActivity.class));
    }

    /**
     * The caller gets the result under requestCode once the screen is left.
     */
    public static void launchForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FindFriendsActivity.class), requestCode);
    }

    /**
     * Page 0 follows, page 1 invites.
     */
    private class FindFriendsPagerAdapter extends FragmentPagerAdapter {

        FindFriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the invite list; getCount limits positions to 0 and
            // 1.
            return position == 0 ? new FollowSuggestionsFragment() : new InviteSuggestionsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // As an inner class it uses the activity's getString for the tab labels.
            return getString(position == 0 ? R.string.activity_find_friends_tab_follow
                    : R.string.activity_find_friends_tab_invite);
        }
    }
}
