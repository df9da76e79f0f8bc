/*
 * Wires a left-side navigation drawer into an activity. The constructor installs the
 * item-selection listener and inflates a header that shows the user's name and avatar; a tap on
 * the header opens the profile. setupToolbar makes the toolbar's navigation icon open the drawer.
 * bindToolbar loads the current user's profile and avatar through LumiApi and sets the
 * notification badge and icon from the count in preferences. Item selections go through
 * BurgerNavigationListener.navigate, which starts the target screen through a BurgerAction unless
 * that screen is already showing. It finishes the current activity unless that activity is
 * MainActivity. The listener reads mActivity and drawer through its BurgerHelper reference.
 */
package video.lumi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.roundedimageview.RoundedImageView;

import video.lumi.R;
import video.lumi.activity.swipe.MainActivity;
import video.lumi.activity.swipe.SocialActivity;
import video.lumi.activity.swipe.SwipeContainerActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.AvatarRequest.AvatarResult;
import video.lumi.api.requests.ProfileRequest.ProfileResult;
import video.lumi.preferences.LumiPreferences;
import video.lumi.publisher.PublisherDashboardActivity;
import video.lumi.sharing.Inviting;
import video.lumi.sharing.Sharing;
import video.lumi.swipe.SwipeableItem;
import video.lumi.timeline.PersonalTimelineListActivity;
import video.lumi.timeline.TimelineDashboardActivity;
import video.lumi.utils.Views;

public final class BurgerHelper {
    /**
     * Package-private so the nested listener can start screens from it and finish it.
     */
    @NonNull  final Activity mActivity;
    private final LumiApi api;
    /**
     * The listener also uses it to close the drawer after every selection.
     */
    final DrawerHelper drawer;

    /**
     * Set once in the constructor and filled in later by the asynchronous profile and avatar
     * responses.
     */
    private TextView nameView;
    private RoundedImageView avatarView;

    public BurgerHelper(@NonNull Activity activity, LumiApi api, DrawerHelper drawer) {
        mActivity = activity;
        this.api = api;

        this.drawer = drawer;
        // The drawer must already provide its NavigationView when this object is built.
        final NavigationView navigationView = drawer.getNavigationView();

        navigationView.setNavigationItemSelectedListener(new BurgerNavigationListener(this));

        // Each construction adds another header to the same NavigationView, so one helper per
        // drawer is expected.
        @SuppressLint("InflateParams") final View header = navigationView.inflateHeaderView(R.layout.drawer_header);
        avatarView = header.findViewById(R.id.user_avatar);
        nameView = Views.findViewInView(header, R.id.user_name);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(v);
            }
        });
    }

    /**
     * Closes the drawer after starting the profile screen, so the drawer is not left open on
     * return.
     */
    final void openProfile(View v) {
        ProfileActivity.startForResult(mActivity);
        drawer.closeDrawerIfOpen(Gravity.LEFT);
    }

    /**
     * Configures the passed toolbar to use burger icon.
     */
    public void setupToolbar(@NonNull Toolbar toolbar) {
        // updateNavigationBadge later replaces this icon with a red or plain one, so call
        // setupToolbar before bindToolbar or a red icon is reset.
        toolbar.setNavigationIcon(R.drawable.ic_burger);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationIconClicked(v);
            }
        });
    }

    final void onNavigationIconClicked(View v) {
        drawer.openDrawer(Gravity.LEFT);
    }

    /**
     * Binds the passed toolbar to state of burger variables like notifications number.
     */
    public void bindToolbar(@NonNull Toolbar toolbar) {
        // Profile and avatar arrive asynchronously, while the badge is set at once from the
        // locally stored count.
        loadProfileData();
        updateNavigationBadge(toolbar);
    }

    public void setCheckedItem(int navigationItemId) {
        // The id must exist in the drawer menu; Menu.findItem returns null otherwise, and this
        // call then throws.
        drawer.getNavigationView().getMenu().findItem(navigationItemId).setChecked(true);
    }

    public void updateNavigationBadge(@NonNull Toolbar toolbar) {
        final Menu menu = drawer.getNavigationView().getMenu();

        final MenuItem item = menu.findItem(R.id.nav_profile);

        // The profile item's action view must contain total_count_text, or view is null and the
        // calls below throw.
        final TextView view = Views.findViewInView(item.getActionView(), R.id.total_count_text);

        final long total = LumiPreferences.getInstance(mActivity).getNotificationCount();
        // For example, a count of 3 shows the badge text formatted from amount_notifications with
        // 3 and switches to the red icon, while 0 hides the badge and restores the plain icon.
        if (total > 0) {
            view.setVisibility(View.VISIBLE);
            view.setText(mActivity.getString(R.string.amount_notifications, total));
            toolbar.setNavigationIcon(R.drawable.ic_burger_red);
        } else {
            view.setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.ic_burger);
        }
    }

    public void loadProfileData() {
        // Both requests are independent and either may finish first; on failure only a warning is
        // logged and the header keeps its inflated content.
        api.getUserProfile(UserRef.SELF, new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult response) {
                showProfile(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onProfileError(error);
            }
        });
        api.getAvatar(UserRef.SELF, new Response.Listener<AvatarResult>() {
            @Override
            public void onResponse(AvatarResult response) {
                showAvatar(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onAvatarError(error);
            }
        });
    }

    private void showProfile(ProfileResult p) {
        // An empty name leaves the header's default text and color; name must not be null.
        if (!p.name.isEmpty()) {
            nameView.setText(p.name);

            nameView.setTextColor(mActivity.getResources().getColor(R.color.primary_dark));
        }
    }

    static void onProfileError(VolleyError e) {
        Log.w("BurgerHelper", e);
    }

    private void showAvatar(AvatarResult p) {
        // Using the activity's resources lets the drawable scale the bitmap to the screen density.
        avatarView.setImageDrawable(new BitmapDrawable(mActivity.getResources(), p.bitmap));
    }

    /**
     * Static because it only logs; an avatar failure leaves the default avatar in place.
     */
    static void onAvatarError(VolleyError e) {
        Log.w("BurgerHelper", e);
    }

    static class BurgerNavigationListener implements NavigationView.OnNavigationItemSelectedListener {
        final BurgerHelper burgerHelper;

        BurgerNavigationListener(BurgerHelper burgerHelper) {
            this.burgerHelper = burgerHelper;
        }

        /**
         * A null target (invite, feedback) always runs the action and never finishes. A target
         * equal to the current class does nothing. Any other target starts the new screen and
         * finishes the current one unless that one is MainActivity. For example, from
         * SettingsActivity, choosing Profile starts ProfileActivity and finishes SettingsActivity,
         * while choosing Settings again does nothing.
         */
        private void navigate(Class nextActivity, BurgerAction action) {
            // The class check is exact, so a subclass of the target still counts as a different
            // screen.
            if (nextActivity == null || burgerHelper.mActivity.getClass() != nextActivity) {
                action.perform(burgerHelper.mActivity);
                if (nextActivity != null && burgerHelper.mActivity.getClass() != MainActivity.class) {
                    burgerHelper.mActivity.finish();
                }
            }
        }

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Each case passes the class used for the same-screen check together with the
                // action that starts that screen.
                case R.id.nav_explore:                  navigate(TimelineDashboardActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        TimelineDashboardActivity.start(activity);
                    }
                }); break;
                case R.id.nav_friends:                  navigate(FindFriendsActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        FindFriendsActivity.launch(activity);
                    }
                }); break;
                case R.id.nav_profile:                  navigate(ProfileActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        ProfileActivity.start(activity);
                    }
                }); break;
                // Null target, because inviting shows no screen that could replace the current
                // one.
                case R.id.nav_invite_friends:           navigate(null, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        inviteFriends(activity);
                    }
                }); break;
                case R.id.nav_posting_dashboard:        navigate(PublisherDashboardActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        PublisherDashboardActivity.start(activity);
                    }
                }); break;
                case R.id.nav_notifications:            navigate(SocialActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        SocialActivity.start(activity);
                    }
                }); break;
                case R.id.nav_lumi_timeline:            navigate(PersonalTimelineListActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        PersonalTimelineListActivity.start(activity);
                    }
                }); break;
                case R.id.nav_settings:                 navigate(SettingsActivity.class, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        SettingsActivity.start(activity);
                    }
                }); break;
                // This item sends feedback by email, attaching the current brick when there is
                // one.
                case R.id.nav_share_brick:              navigate(null, new BurgerAction() {
                    @Override
                    public void perform(Activity activity) {
                        sendFeedback(activity);
                    }
                }); break;
            }
            // Runs for every id, including ids that match no case, so the drawer always closes.
            burgerHelper.drawer.closeDrawerIfOpen(Gravity.LEFT);
            // Returning false keeps NavigationView from marking the item as checked;
            // setCheckedItem sets the checked state instead.
            return false;
        }

        static void inviteFriends(Activity activity) {
            Inviting.inviteFriends(activity, Analytics.Category.Social);
        }

        /**
         * Passes the brick currently shown, if any, to {@link Sharing}.
         */
        static void sendFeedback(Activity activity) {
            // Stays null when the activity is not a SwipeContainerActivity or has no current item.
            Brick brick = null;
            if(activity instanceof SwipeContainerActivity) {
                SwipeableItem item = ((SwipeContainerActivity) activity).getCurrentItem();
                brick = item != null ? SwipeableItem.getBrick(item) : null;
            }
            Sharing.emailFeedback(activity, brick);
        }
    }

    /**
     * Deferred start of a screen, run only after navigate decides that navigation is needed.
     */
    interface BurgerAction {
        void perform(Activity activity);
    }
}
