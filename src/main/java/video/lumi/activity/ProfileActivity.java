/*
 * Shows a user's profile, choosing the target from the launching intent: a user id, a full user, a
 * username, or nothing for the current user. A WaitFragment fills the container first.
 * profileFragment replaces it once the target is known or after the profile request succeeds; a
 * failure turns the wait screen into a retry prompt that reruns the same loading path. Launches
 * from notifications log an analytics event and may first cancel the notification and follow the
 * user. The static start methods build the intents whose extras decide which loading branch runs.
 */
package video.lumi.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.swipe.MainActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.User;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.ProfileRequest;
import video.lumi.fragment.WaitFragment;
import video.lumi.fragment.profile.EditProfileFragment;
import video.lumi.fragment.profile.ProfileFragment;
import video.lumi.layout.LayoutUtils;
import video.lumi.sharing.Sharing;
import video.lumi.utils.Views;

public class ProfileActivity extends LumiActivity
        implements
            EditProfileFragment.ProfileEditedListener {

    private static final int REQUEST_FIND_PEOPLE = 1;

    private WaitFragment waitFragment;
    private ProfileFragment profileFragment;

    private DrawerHelper drawerHelper;
    private BurgerHelper burgerHelper;
    private Fragment pendingFragment;
    private Toolbar mToolbar;

    private MenuItem findPeopleItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        setTitle("");

        mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        mToolbar.inflateMenu(R.menu.save_menu);
        findPeopleItem = mToolbar.getMenu().findItem(R.id.find_people_item);
        // Kept hidden until setupSharing is called, which turns this item into a profile share
        // action.
        findPeopleItem.setVisible(false);

        drawerHelper = new DrawerHelper(Views.findViewInActivity(this, R.id.drawer_layout),
                Views.findViewInActivity(this, R.id.drawer_menu));

        waitFragment = new WaitFragment();
        profileFragment = new ProfileFragment();

        // The wait screen is shown straight away so the container is not empty while loadUser
        // works out what to display.
        showFragment(waitFragment);

        // Handle opening from a notification
        String action = getIntent().getAction();
        if (action != null) {
            // Only the two follow variants cancel their notification, looked up by the
            // notification_id extra with 0 as the fallback.
            switch (action) {
                case "from_follow_notification_with_follow":
                case "from_join_notification_with_follow":
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(getIntent().getIntExtra("notification_id", 0));
                    break;
            }

            // Any non-null action is logged, and toAnalyticsAction throws for names outside its
            // four cases, so a launch with any other action ends onCreate with an exception.
            LumiApplication application = LumiApplication.getApplicationInstance();
            Analytics.event(new Tracker[]{application.getTracker(), application.getTertiaryTracker()},
                    Analytics.Category.Notifications, toAnalyticsAction(action)).send();
        }

        loadUser();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (burgerHelper != null)
            burgerHelper.bindToolbar(mToolbar);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when no drawer is open.
        if (drawerHelper.isAnyDrawerOpen()) {
            drawerHelper.closeAllDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The arguments are captured by a new listener, so each call replaces the previous share
     * details.
     */
    public void setupSharing(final boolean sharePublic, final String shareName, final String shareExtra1, final String shareExtra2) {
        findPeopleItem.setVisible(true);
        findPeopleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                Sharing.shareProfile(ProfileActivity.this, sharePublic, shareName, shareExtra1, shareExtra2);
                return true;
            }
        });
    }

    private Analytics.Action toAnalyticsAction(String actionName) {
        switch (actionName) {
            case "from_follow_notification":
                return Analytics.Action.NotificationFollowOpen;
            case "from_follow_notification_with_follow":
                return Analytics.Action.NotificationFollowOpenAndFollow;
            case "from_join_notification":
                return Analytics.Action.NotificationJoinOpen;
            case "from_join_notification_with_follow":
                return Analytics.Action.NotificationFollowOpenAndFollow;
            default:
                throw new RuntimeException("Invalid action type: " + actionName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return from find-people only queues the profile fragment; onPostResume
        // shows it once the activity is resumed again.
        switch (requestCode) {
            case REQUEST_FIND_PEOPLE:
                if (resultCode == RESULT_OK) {
                    setPendingFragment(profileFragment);
                }
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Cleared after use so a later resume does not replace the container a second time.
        if(pendingFragment != null) {
            showFragment(pendingFragment);

            pendingFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    public void navigateUp() {
        // As the task root there is no activity behind this one, so the main screen is started
        // before finishing to keep the user inside the app.
        if (isTaskRoot()) {
            MainActivity.start(ProfileActivity.this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void onMenuFindPeopleClicked(MenuItem item) {
        FindFriendsActivity.launch(this);
    }

    private void loadUser() {
        LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);

        // Extras are checked in the order userId, user, username. The first one present decides
        // the branch, and later ones are ignored.
        if(getIntent().hasExtra("userId")) {
            // User provided only user identifier
            setupToolbar();

            int userId = getIntent().getIntExtra("userId", 0);
            final UserRef ref = UserRef.fromId(userId);

            boolean isFollowAction = false;
            String action = getIntent().getAction();
            if (action != null) {
                if (action.equals("from_follow_notification_with_follow")
                        || action.equals("from_join_notification_with_follow"))
                    isFollowAction = true;
            }

            // The profile is shown whether the follow succeeds or fails, since both callbacks end
            // in showProfile with the same reference.
            if (isFollowAction) {
                api.followUser(userId,
                        new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                onFollowResult(ref, response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onFollowError(ref, error);
                            }
                        });
            } else {
                showProfile(ref);
            }
        } else if(getIntent().hasExtra("user")) {
            setupToolbar();

            // User was provided in its entirety
            showFragment(profileFragment);
        } else if(getIntent().hasExtra("username")) {
            setupToolbar();

            // User was specified by username
            showFragment(profileFragment);
        } else {
            // User was not specified, show self
            setupToolbar();

            // Reached when no extra is set, for example from start or startForResult.
            showProfile(UserRef.SELF);
        }
    }

    private void onFollowResult(UserRef ref, Boolean response) {
        showProfile(ref);
    }

    private void onFollowError(UserRef ref, VolleyError error) {
        Log.w("ProfileActivity", error);
        showProfile(ref);
    }

    private void setupToolbar() {
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });

        // Every branch of loadUser calls this, so the drawer is disabled and the back arrow
        // finishes the activity on each profile screen.
        drawerHelper.setEnabled(false);
    }

    final void onNavigationClick(View v) {
        ProfileActivity.this.finish();
    }

    private void showProfile(UserRef ref) {
        // The own profile needs no request here. Other users are fetched first, and only a
        // successful result swaps in profileFragment.
        if(ref.isMe()) {
            // Show self-profile
            showFragment(profileFragment);
        } else {
            // Load profile information for the referenced user
            getApi().getUserProfile(ref, new Response.Listener<ProfileRequest.ProfileResult>() {
                @Override
                public void onResponse(ProfileRequest.ProfileResult response) {
                    onProfileLoaded(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onProfileError(error);
                }
            });
        }
    }

    final void onProfileLoaded(ProfileRequest.ProfileResult response) {
        showFragment(profileFragment);
    }

    final void onProfileError(VolleyError error) {
        Log.w("ProfileActivity", error);

        // Don't bother trying to inflate view if the activity is not running
        if (!LayoutUtils.isActivityUsable(this))
            return;

        // Display an error message that includes a prompt to retry
        waitFragment.setMessage(getString(R.string.text_profile_error));
        // The retry action restarts the wait state and runs loadUser again, which repeats the
        // follow request for follow notification launches.
        waitFragment.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClick(v);
            }
        });
        waitFragment.showContent();
    }

    final void onRetryClick(View v) {
        waitFragment.start();
        loadUser();
    }

    private void setPendingFragment(Fragment fragment) {
        pendingFragment = fragment;
    }

    private void showFragment(Fragment fragment) {
        // commitAllowingStateLoss lets the swap run from network callbacks that may arrive after
        // the state has been saved, at the cost of the transaction possibly not being restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    public static void start(Activity parent) {
        Intent intent = new Intent(parent, ProfileActivity.class);
        parent.startActivity(intent);
    }

    public static void startForResult(Activity parent) {
        Intent intent = new Intent(parent, ProfileActivity.class);
        // The caller receives the result under this request code; onProfileSaved supplies
        // RESULT_OK together with the launching intent.
        parent.startActivityForResult(intent, 31337);
    }

    public static void startWithUserId(Activity parent, int userId) {
        Intent intent = new Intent(parent, ProfileActivity.class);
        intent.putExtra("userId", userId);

        parent.startActivity(intent);
    }
    public static void startWithUser(Activity parent, User user) {
        Intent intent = new Intent(parent, ProfileActivity.class);
        // A partial user adds no extra, so loadUser finds none of its three extras and shows the
        // current user's own profile instead.
        if(!user.partial)
            intent.putExtra("user", (Parcelable) user);

        parent.startActivity(intent);
    }
    public static void startWithUsername(Activity parent, String username) {
        Intent intent = new Intent(parent, ProfileActivity.class);
        intent.putExtra("username", username);

        parent.startActivity(intent);
    }

    @Override
    public void onProfileSaved() {
        // The launching intent is passed back with its extras, then loadUser runs again to show
        // the profile after the edit.
        setResult(RESULT_OK, getIntent());
        loadUser();
    }
}
