/*
 * Hosts the settings screen. The activity sets up the toolbar and drawer helpers, shows
 * PrefsFragment as the preference list and forwards activity results to the Twitter and Facebook
 * login buttons. PrefsFragment requests the user's own profile, and only when that request
 * succeeds does it enable the public-profile switch and the location list and fill them from the
 * server. Each later change is stored locally or compared with the stored location, then sent
 * through updateProfile, with a toast if the save fails. onResume swaps the burger icon for a back
 * arrow and locks the drawer.
 */
package video.lumi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.ProfileRequest;
import video.lumi.facebook.DefaultFacebookListener;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.twitter.TwitterLoginView;
import video.lumi.utils.Views;

public class SettingsActivity extends LumiActivity {

    private DrawerHelper drawerHelper;
    private BurgerHelper burgerHelper;
    /**
     * Created once here and reused by every onActivityResult, so the Facebook button's callback
     * and the result dispatch go through the same manager.
     */
    private CallbackManager callbackManager;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        drawerHelper = new DrawerHelper(
                Views.findViewInActivity(this, R.id.drawer_layout),
                Views.findViewInActivity(this, R.id.drawer_menu_layout));
        burgerHelper = new BurgerHelper(SettingsActivity.this, getApi(), drawerHelper);
        burgerHelper.setupToolbar(mToolbar);
        // Marks the settings entry as the current item in the drawer menu.
        burgerHelper.setCheckedItem(R.id.nav_settings);

        // Display the fragment as the main content.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content, new PrefsFragment())
                .commit();

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The back arrow and finish listener are set after bindToolbar, so they are the last
        // navigation icon and listener applied on each resume.
        burgerHelper.bindToolbar(mToolbar);
        drawerHelper.setEnabled(false);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(this::onBackClick);
    }

    @SuppressWarnings("unused")
    final void onBackClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open drawer; only when none is open does the activity handle it
        // normally.
        if (drawerHelper.isAnyDrawerOpen()) {
            drawerHelper.closeAllDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public static class PrefsFragment extends PreferenceFragment {

        /**
         * Owned by this fragment, so onDestroy cancels the profile request if it is still pending.
         */
        private LumiApi accountApi;
        private SwitchPreference publicProfilePreference;
        private ListPreference locationPreference;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.prefs);

            setupDefaults();
            setupPreferences();

            accountApi = LumiApplication.getApplicationInstance().createApiWithOwner(getActivity(), this);
            // UserRef.SELF asks for the signed-in user's own profile; the result lands in
            // onProfileLoaded or onProfileError.
            accountApi.getUserProfile(UserRef.SELF, this::onProfileLoaded, this::onProfileError);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            accountApi.cancelRequests();
        }

        final void onProfileLoaded(ProfileRequest.ProfileResult response) {
            // The privacy flag is cached before the usability check, so it is stored even when the
            // fragment can no longer show it.
            ProfilePreferences.getInstance(getContext()).setProfilePrivate(response.isPrivate);

            // The response can arrive after the fragment is detached; the widgets are touched only
            // while it is still usable, and this is the only place they get enabled.
            if (LayoutUtils.isSupportFragmentUsable(this)) {
                publicProfilePreference.setEnabled(true);
                // The switch means public while the server field means private, so a profile with
                // isPrivate true shows the switch off.
                publicProfilePreference.setChecked(!response.isPrivate);
                locationPreference.setEnabled(true);
                locationPreference.setValue(response.location);
            }
        }

        final void onProfileError(VolleyError error) {
            // Only the switch is disabled here; the location list stays disabled from
            // setupPreferences.
            publicProfilePreference.setEnabled(false);
        }

        private void setupDefaults() {

        }

        private void setupPreferences() {
            ProfilePreferences profilePreferences = ProfilePreferences.getInstance(getContext());

            publicProfilePreference = (SwitchPreference) findPreference("profile_is_public");
            // Starts from the locally cached value so the switch shows the last known state while
            // it waits for the profile.
            publicProfilePreference.setChecked(!profilePreferences.isProfilePrivate());
            publicProfilePreference.setOnPreferenceChangeListener(this::onPublicProfileChanged);
            publicProfilePreference.setEnabled(false); // We have to wait until the profile is loaded to enable it.

            locationPreference = (ListPreference) findPreference("user_location");
            locationPreference.setEnabled(false); // We have to wait until the profile is loaded to enable it.
            locationPreference.setOnPreferenceChangeListener(this::onLocationChanged);
        }

        @SuppressLint("ShowToast")
        final boolean onPublicProfileChanged(Preference preference, Object newValue) {
            final boolean newPropertyValue = (Boolean) newValue;

            // Stored locally before the server call, so the local value keeps the new choice even
            // if the save fails; a failure only shows a toast.
            ProfilePreferences.getInstance(getContext()).setProfilePrivate(!newPropertyValue);

            // Only the privacy argument is set, negated from the switch: turning it on sends
            // false.
            LumiApplication.getApplicationInstance()
                    .createApiWithOwner(getActivity(), this)
                    .updateProfile(null, null, null, !newPropertyValue, null, SettingsActivity.PrefsFragment::onPublicProfileSaved, this::onPublicProfileSaveError);

            // Returning true lets the switch keep and persist the new value.
            return true;
        }

        static void onPublicProfileSaved(Boolean isSaved) {
            // do nothing.
        }

        final void onPublicProfileSaveError(VolleyError error) {
            // The error can arrive after the screen is left, so the toast is shown only while the
            // activity is usable.
            if (LayoutUtils.isActivityUsable(getActivity()))
                Toast.makeText(getActivity(), getResources().getString(R.string.api_error_generic_description), Toast.LENGTH_SHORT).show();
        }

        final boolean onLocationChanged(Preference preference, Object newValue) {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The listener runs before the ListPreference saves newValue under this key, so this
            // read still gives the previous location, or an empty string if none was saved.
            String oldLocation = sharedPrefs.getString("user_location", "");
            String newLocation = (String) newValue;

            if (!newLocation.equals(oldLocation))
                // drop the cached trending timeline so it is reloaded for the new location
                VolleyCacheUtils.invalidateCache(Request.Method.GET, LumiApi.buildUrl("/1/timeline/trending"));

            LumiApplication.getApplicationInstance()
                    .createApiWithOwner(getActivity(), this)
                    .updateProfile(null, null, null, null, newLocation, SettingsActivity.PrefsFragment::onLocationSaved, this::onLocationSaveError);

            // Returning true lets the list store newLocation under user_location, which the next
            // change reads as the old value.
            return true;
        }

        static void onLocationSaved(Boolean isSaved) {
            // do nothing.
        }

        final void onLocationSaveError(VolleyError error) {
            if (LayoutUtils.isActivityUsable(getActivity()))
                Toast.makeText(getActivity(), getResources().getString(R.string.api_error_generic_description), Toast.LENGTH_SHORT).show();
        }
    }

    public static void start(Activity context) {
        // The intent targets this class through the application context but is launched from the
        // given activity.
        Intent intent = new Intent(LumiApplication.getContext(), SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        TwitterLoginView twitterLoginButton = findViewById(R.id.frg_signin_screen_twitter_login);
        if (twitterLoginButton != null) {
            // The result is passed to the Twitter button only if the current layout contains it.
            twitterLoginButton.onActivityResult(requestCode, resultCode, result);
        } else {
            Log.w("Settings", "Twitter button could not be found.");
        }
        LoginButton loginButton = findViewById(R.id.pref_view_facebook_button);
        if (loginButton != null) {
            LumiApi accountApi = LumiApplication.getApplicationInstance().createApi();
            // The listener is registered just before the result is dispatched, so it is in place
            // when callbackManager handles the result.
            loginButton.registerCallback(callbackManager, new FacebookLoginListener(this, accountApi));
            callbackManager.onActivityResult(requestCode, resultCode, result);
        } else {
            Log.w("Settings", "Facebook login button could not be found.");
        }
    }

    /**
     * Tags Facebook login events from this screen with the Settings analytics category and leaves
     * all other handling to DefaultFacebookListener.
     */
    private class FacebookLoginListener extends DefaultFacebookListener {

        FacebookLoginListener(Context context, LumiApi accountApi) {
            super(context, accountApi);
        }

        @Override
        public Analytics.Category getCategory() {
            return Analytics.Category.Settings;
        }
    }
}
