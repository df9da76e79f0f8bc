/*
 * Shows one user's profile screen. It shows the viewer's own account when the host activity's
 * intent has no extras, or another user named in those extras by a User object, an id or a
 * username. Each path first resolves userRef, then loads the profile, avatar, follow lists and a
 * timeline child fragment through the api, switching between the loading, content and error views.
 * Follow lists are merged with the viewer's own following list so each listed user carries a
 * following flag. Request codes 1 (profile editor) and 2 (follower or following lists) link the
 * launched activities to onActivityResult.
 */
package video.lumi.fragment.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.EditProfileActivity;
import video.lumi.activity.FindFriendsActivity;
import video.lumi.activity.FollowersActivity;
import video.lumi.activity.FollowingActivity;
import video.lumi.activity.ProfileActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.User;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.AvatarRequest.AvatarResult;
import video.lumi.api.requests.FollowsRequest.FollowsResult;
import video.lumi.api.requests.ProfileRequest.ProfileResult;
import video.lumi.fragment.bricklist.LikesTimelineFragment;
import video.lumi.fragment.bricklist.SavedTimelineFragment;
import video.lumi.layout.LayoutUtils;
import video.lumi.profile.ProfileManager;
import video.lumi.profile.UserProfile;

public class ProfileFragment extends Fragment {
    private static final String LOG_TAG = "ProfileFragment";

    /**
     * Created with this fragment as owner so that onDestroy can cancel every request still in
     * flight through cancelRequests.
     */
    private LumiApi api;

    private ToggleButton followToggle;
    private TextView nameView;
    private ImageView avatarView;
    private TextView followingCountView;
    private TextView followersCountView;
    private ImageView editButton;
    private View loadingView;
    private View errorView;
    private View contentView;
    private Button optionsButton;

    // userRef is set whenever the user identifier is known directly (i.e. via id or "mine").
    // When only a name is known, it's set once the profile for that name has been loaded.
    private UserRef userRef;

    // user is set from the intent extras or once the profile data are obtained.
    // It can be missing while the corresponding load hasn't yet finished.
    private User user;
    /**
     * Mirrors the server's follow state for the shown user, which can differ from the toggle's
     * checked state while a follow or unfollow call is pending.
     */
    private boolean following;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Extras are read from the host activity's intent, not from fragment arguments.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(getContext(), this);
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        editButton = (ImageView) view.findViewById(R.id.profile_edit);
        editButton.setOnClickListener(this::onEditAvatarClick);

        followToggle = (ToggleButton) view.findViewById(R.id.follow_toggle);
        followToggle.setOnClickListener(this::onFollowToggle);

        followingCountView = (TextView) view.findViewById(R.id.following_count);
        followersCountView = (TextView) view.findViewById(R.id.followers_count);

        loadingView = view.findViewById(R.id.loading_indicator);
        contentView = view.findViewById(R.id.profile);
        errorView = view.findViewById(R.id.profile_error);

        nameView = (TextView) view.findViewById(R.id.profile_name);

        optionsButton = (Button) view.findViewById(R.id.btn_options);
        optionsButton.setOnClickListener(this::onOptionsClick);
        avatarView = (ImageView) view.findViewById(R.id.image);

        // Must run after every view is looked up, because the load paths immediately change
        // visibility, text and listeners on them.
        loadFromArguments();
        return view;
    }

    final void onOptionsClick(View v) {
        getProfileActivity().navigateUp();
    }

    private ProfileActivity getProfileActivity() {
        // The host must be a ProfileActivity, otherwise this cast throws ClassCastException.
        return ((ProfileActivity) getActivity());
    }

    private void loadFromArguments() {
        Bundle arguments = getActivity().getIntent().getExtras();

        // Extras that carry none of the three keys start no load at all.
        if (arguments != null) {
            if (arguments.containsKey("user")) {
                // With a full User in the extras, name and follow state are shown at once from it.
                setupOtherProfile();
                user = (User) arguments.get("user");

                if (user == null) {
                    throw new AssertionError("Expected User object.");
                }

                // The profile load still runs, but with doNothing as its error handler, because
                // content is already visible from the extras. showContent comes after loadProfile
                // because loadProfile first switches to the loading view.
                userRef = UserRef.fromId(user.id);

                setName(user.name);
                following = user.following;
                followToggle.setChecked(user.following);
                followToggle.setVisibility(View.VISIBLE);
                loadProfile(ProfileFragment::doNothing);
                showContent();
            } else if (arguments.containsKey("userId")) {

                setupOtherProfile();
                userRef = UserRef.fromId(arguments.getInt("userId"));
                // Only an id is known, so a failed profile load switches to the error view.
                loadProfile(this::showError);
            } else if (arguments.containsKey("username")) {

                setupOtherProfile();
                String username = arguments.getString("username");
                if (username == null) {
                    throw new AssertionError("Expected username.");
                }

                // userRef stays null here until onUsernameResult resolves the name to an id.
                loadByUsername(username);
            }
        } else {

            setupOwnProfile();
            userRef = UserRef.SELF;
            loadProfile(this::showError);
        }
    }

    private static void doNothing() {

        // do nothing
    }

    private void setupOwnProfile() {
        followToggle.setVisibility(View.GONE);
        // Tapping the avatar on one's own profile opens the editor under request code 1.
        avatarView.setOnClickListener(this::onEditClick);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Profile, Analytics.Action.MyProfile).send();
    }

    final void onEditClick(View v) {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        startActivityForResult(intent, 1);
    }

    private void setupOtherProfile() {
        editButton.setVisibility(View.GONE);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Profile, Analytics.Action.OtherProfile).send();
    }

    private void loadAvatar() {
        if (userRef == null) {
            throw new AssertionError("User reference is null.");
        }

        api.getAvatar(userRef, this::showAvatar, ProfileFragment::logAvatarError);
    }

    private void showAvatar(AvatarResult data) {
        avatarView.setImageBitmap(data.bitmap);
    }

    private static void logAvatarError(VolleyError error) {
        Log.w(LOG_TAG, error);
    }

    /**
     * Requires userRef to be set. The viewer's own profile comes through ProfileManager, another
     * user's through the api. In both cases the avatar, follow lists and timeline start loading at
     * once rather than after the profile arrives.
     */
    private void loadProfile(Runnable errorHandler) {
        startLoading();
        if (userRef == null) {
            throw new AssertionError("User reference is null.");
        }

        if (userRef.isMe()) {
            ProfileManager.refreshProfile(getContext(), this::applyProfile);
        } else {
            api.getUserProfile(userRef, this::onProfileResult, (VolleyError error) -> logErrorAndRun(errorHandler, error));
        }

        // The viewer's own following list decides the follow toggle's state for another user.
        if (!userRef.isMe()) {
            api.getFollows(UserRef.SELF, this::updateFollowingState, ProfileFragment::logFollowsError);
        }

        refreshAll();
    }

    // ProfileManager calls into this.
    private void applyProfile(UserProfile profile) {
        // The ProfileManager callback can arrive after the fragment has been detached, so it is
        // bound only while LayoutUtils reports the fragment usable.
        if (LayoutUtils.isSupportFragmentUsable(this)) {
            bindProfile(profile.id, profile.name, profile.username, profile.webUrl, true);
        }
    }

    final void onProfileResult(ProfileResult result) {
        bindProfile(result.id, result.name, result.username, result.webUrl, false);
    }

    private static void logErrorAndRun(Runnable action, VolleyError error) {
        Log.w(LOG_TAG, error);
        action.run();
    }

    /**
     * Scans the viewer's following list for the shown user's id. A match sets the flag to true;
     * with no match the flag keeps its earlier value. Either way the toggle then becomes visible.
     */
    final void updateFollowingState(FollowsResult result) {
        for (User user : result.following) {
            if (user.id == userRef.getId()) {
                following = true;
                break;
            }
        }

        followToggle.setChecked(following);
        followToggle.setVisibility(View.VISIBLE);
    }

    private static void logFollowsError(VolleyError error) {
        Log.w(LOG_TAG, error);
    }

    private void bindProfile(int id, String name, String username, String webUrl, boolean isMyProfile) {
        // user is replaced before setName so that the empty-name branch sees the right isMe value.
        user = new User(id, name, isMyProfile);
        setName(name);
        showContent();
        getProfileActivity().setupSharing(user.isMe, name, username, webUrl);
    }

    private void loadByUsername(String username) {
        startLoading();
        api.getUserProfileByName(username, this::onUsernameResult, this::onProfileError);
    }

    /**
     * The username path skips loadProfile: this result already carries the profile, so it sets
     * userRef and user from the result and then starts the avatar, follow and timeline loads.
     */
    final void onUsernameResult(ProfileResult result) {
        userRef = UserRef.fromId(result.id);
        user = new User(result.id, result.name, userRef.isMe());
        setName(result.name);
        refreshAll();
        showContent();
        getProfileActivity().setupSharing(user.isMe, result.name, result.username, result.webUrl);
        // The toggle's state, asked for as loadProfile does on the other paths.
        if (!userRef.isMe()) {
            api.getFollows(UserRef.SELF, this::updateFollowingState, ProfileFragment::logFollowsError);
        }
    }

    final void onProfileError(VolleyError error) {
        Log.w(LOG_TAG, error);
        showError();
    }

    private void refreshAll() {
        if (userRef == null) {
            throw new AssertionError("User reference is null.");
        }

        setupTimeline();
        loadAvatar();
        loadFollows();
    }

    private void setupTimeline() {
        // Picks SavedTimelineFragment for the viewer's own profile and LikesTimelineFragment for
        // anyone else, passing userRef under the key "userRef". Each call adds a new child into
        // R.id.profile_timeline.
        if (userRef == null) {
            throw new IllegalStateException("mUserRef cannot be null");
        }

        Fragment timelineFragment;
        if (userRef.isMe()) {
            timelineFragment = new SavedTimelineFragment();
        } else {
            timelineFragment = new LikesTimelineFragment();
        }

        Bundle args = new Bundle();
        args.putParcelable("userRef", userRef);
        timelineFragment.setArguments(args);

        getChildFragmentManager().beginTransaction()
                .add(R.id.profile_timeline, timelineFragment)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.cancelRequests();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The editor returns the new avatar as encoded image bytes and the new name. A missing
            // avatar extra leaves the current image in place.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    byte[] bytes = data.getByteArrayExtra("avatar");
                    if (bytes != null) {
                        avatarView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    }

                    setName(data.getStringExtra("name"));
                }
                break;
            // After the follower or following list activity returns, the counts and lists are
            // reloaded whatever the result code, since follows may have changed there.
            case 2:
                loadFollows();
                break;
        }
    }

    private void loadFollows() {
        if (userRef == null) {
            throw new AssertionError("User reference is null.");
        }

        // Loads the shown user's followers and following. The result is marked with the viewer's
        // own follow state before the counts are shown.
        api.getFollows(userRef, this::onFollowsLoaded, ProfileFragment::logFollowsLoadError);
    }

    final void onFollowsLoaded(FollowsResult result) {
        ensureFollowsMarked(result, this::showFollowCounts);
    }

    final void showFollowCounts(FollowsResult result) {
        followingCountView.setText(formatCount(result.following.size(), getString(R.string.following)));
        // The following count is always clickable: with an empty list it opens
        // FindFriendsActivity, otherwise the list under request code 2.
        followingCountView.setOnClickListener(view -> onFollowingClick(result, view));

        followersCountView.setText(formatCount(result.followers.size(), getString(R.string.followers)));
        // Followers become clickable only when there is at least one. The lists are copied into
        // ArrayLists for the intents.
        if (result.followers.isEmpty()) {
            followersCountView.setClickable(false);
        } else {
            followersCountView.setClickable(true);
            followersCountView.setOnClickListener(view -> onFollowersClick(result, view));
        }
    }

    final void onFollowingClick(FollowsResult result, View v) {
        if (result.following.isEmpty()) {
            FindFriendsActivity.launch(getActivity());
        } else {
            Intent intent = FollowingActivity.createIntent(getActivity(), new ArrayList<>(result.following));
            startActivityForResult(intent, 2);
        }
    }

    private void onFollowersClick(FollowsResult result, View v) {
        Intent intent = FollowersActivity.createIntent(getActivity(), new ArrayList<>(result.followers));
        startActivityForResult(intent, 2);
    }

    private static void logFollowsLoadError(VolleyError error) {
        Log.w(LOG_TAG, error);
    }

    /**
     * On one's own profile the loaded result already is the viewer's list, so it marks itself with
     * no second request. For another user the viewer's follows are fetched first, and notify runs
     * only if that fetch succeeds.
     */
    private void ensureFollowsMarked(final FollowsResult target, final Listener<FollowsResult> notify) {
        if (userRef == null) {
            throw new AssertionError("User reference is null.");
        }

        if (userRef.isMe()) {
            markFollowState(target, target);
            notify.onResponse(target);
        } else {
            api.getFollows(UserRef.SELF, source -> markAndNotify(target, notify, source), ProfileFragment::logFollowsMergeError);
        }
    }

    final void markAndNotify(FollowsResult target, Listener<FollowsResult> notify, FollowsResult source) {
        markFollowState(source, target);
        notify.onResponse(target);
    }

    private static void logFollowsMergeError(VolleyError error) {
        Log.w(LOG_TAG, error);
    }

    /**
     * Collects the ids that own follows, then sets the following flag on every user in both of
     * merge's lists. For example, with own following ids {3, 7} and merge.followers holding users
     * 3 and 5, user 3 gets true and user 5 gets false. When own and merge are the same result,
     * every user in its following list gets true.
     */
    private void markFollowState(FollowsResult own, FollowsResult merge) {
        Set<Integer> ids = new HashSet<>();
        for (User user : own.following) {
            ids.add(user.id);
        }

        for (User user : merge.following) {
            user.following = ids.contains(user.id);
        }

        for (User user : merge.followers) {
            user.following = ids.contains(user.id);
        }
    }

    private Spanned formatCount(int count, String countName) {
        // For example, count 12 with "followers" becomes "<b>12</b> followers", shown with the
        // number in bold.
        String text = "<b>" + count + "</b> " + countName;
        return Html.fromHtml(text);
    }

    private void startLoading() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    final void showError() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void setName(String fullName) {
        // An empty name on one's own profile shows a prompt in deleteColor that opens the editor
        // when tapped. For anyone else it shows a gray placeholder with no click action.
        if (fullName.isEmpty()) {
            if (user != null && user.isMe) {
                nameView.setText(R.string.profile_add_name);
                nameView.setTextColor(getResources().getColor(R.color.deleteColor));
                nameView.setOnClickListener(this::onEditAvatarClick);
            } else {
                nameView.setText(R.string.empty_name);
                nameView.setTextColor(getResources().getColor(R.color.gray));
                nameView.setOnClickListener(null);
            }
        } else {
            nameView.setText(fullName);
            nameView.setTextColor(getResources().getColor(R.color.gray));
            nameView.setOnClickListener(null);
        }
    }

    @SuppressLint("ShowToast")
    final void onFollowToggle(View v) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        // following changes only when the server call succeeds. On failure, a toast is shown, the
        // flag keeps its old value and the toggle is set back to it.
        if (following) {
            Analytics.event(tracker, Analytics.Category.Social, Analytics.Action.Unfollow, "profile")
                    .setValue(1L)
                    .send();

            api.unfollowUser(user.id, this::onUnfollowSuccess, this::onUnfollowError);
        } else {
            Analytics.event(tracker, Analytics.Category.Social, Analytics.Action.Follow, "profile")
                    .setValue(1L)
                    .send();

            api.followUser(user.id, this::onFollowSuccess, this::onFollowError);
        }
    }

    final void onUnfollowSuccess(Boolean result) {
        following = false;
    }

    final void onUnfollowError(VolleyError error) {
        Log.w(LOG_TAG, error);
        followToggle.setChecked(following);
        // The toast uses the application context, not the activity.
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_try_again_later), Toast.LENGTH_SHORT).show();
    }

    final void onFollowSuccess(Boolean result) {
        following = true;
    }

    final void onFollowError(VolleyError error) {
        Log.w(LOG_TAG, error);
        followToggle.setChecked(following);
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_try_again_later), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same editor launch as onEditClick, with request code 1, so onActivityResult handles both
     * alike.
     */
    final void onEditAvatarClick(View v) {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        startActivityForResult(intent, 1);
    }
}
