/*
 * Reads and writes the current user's profile fields one key at a time in the default shared
 * preferences, which LumiPreferences also uses. storeProfile writes only the id, username and
 * version of a new account, and the other fields keep their defaults until they are set.
 * getProfile assembles whatever is stored into a UserProfile, and clear removes every key this
 * class writes, so each getter returns its default again.
 */
package video.lumi.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import video.lumi.profile.UserProfile;

/**
 * The current user's profile as last stored, kept under "profile_" keys in the default shared
 * preferences. The id is -1 while no profile is stored.
 */
public class ProfilePreferences extends Preferences {

    private ProfilePreferences(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static ProfilePreferences getInstance(Context context) {
        return new ProfilePreferences(context.getApplicationContext());
    }

    /**
     * Stores the identity of a freshly created account, as a profile of the current version.
     */
    public static void storeProfile(Context context, int id, String username) {
        ProfilePreferences prefs = getInstance(context);
        prefs.setId(id);
        prefs.setUsername(username);
        prefs.setProfileVersion(1L);
    }

    /**
     * Removes every stored profile value.
     */
    public void clear() {
        // One editor and one apply remove all the keys together. The launch counter is not a
        // profile_ key, so it survives.
        preferences.edit()
                .remove("profile_id")
                .remove("profile_version")
                .remove("profile_username")
                .remove("profile_name")
                .remove("profile_email")
                .remove("profile_web_url")
                .remove("profile_has_profile")
                .remove("profile_has_twitter")
                .remove("profile_has_twitter_write_permission")
                .remove("profile_private")
                .apply();
    }

    public int getId() {
        // Kept as a long by putLong and narrowed back to int here.
        return (int) getLong("profile_id", -1L);
    }

    public void setId(int id) {
        putLong("profile_id", id);
    }

    public long getProfileVersion() {
        return getLong("profile_version", 0L);
    }

    public void setProfileVersion(long version) {
        putLong("profile_version", version);
    }

    public String getUsername() {
        // Null when unset, unlike name and email, which default to empty.
        return getString("profile_username", null);
    }

    public void setUsername(String username) {
        putString("profile_username", username);
    }

    /** Empty until a profile fetch stores one, as the profile screens read it without a null check. */
    public String getName() {
        return getString("profile_name", "");
    }

    public void setName(String name) {
        putString("profile_name", name);
    }

    /** Empty until a profile fetch stores one, like the name. */
    public String getEmail() {
        return getString("profile_email", "");
    }

    public void setEmail(String email) {
        putString("profile_email", email);
    }

    public String getWebUrl() {
        return getString("profile_web_url", null);
    }

    public void setWebUrl(String webUrl) {
        putString("profile_web_url", webUrl);
    }

    public boolean hasProfile() {
        // Set separately from the id: storeProfile leaves it false, so a freshly created account
        // counts as anonymous until this flag is set.
        return getBoolean("profile_has_profile", false);
    }

    public void setHasProfile(boolean hasProfile) {
        putBoolean("profile_has_profile", hasProfile);
    }

    public boolean hasTwitter() {
        // PopupPreferences compares this flag against the Twitter token in LumiPreferences to
        // detect an expired link.
        return getBoolean("profile_has_twitter", false);
    }

    public void setHasTwitter(boolean hasTwitter) {
        putBoolean("profile_has_twitter", hasTwitter);
    }

    public boolean hasTwitterWritePermission() {
        return getBoolean("profile_has_twitter_write_permission", false);
    }

    public void setHasTwitterWritePermission(boolean hasPermission) {
        putBoolean("profile_has_twitter_write_permission", hasPermission);
    }

    public boolean isProfilePrivate() {
        return getBoolean("profile_private", false);
    }

    public void setProfilePrivate(boolean isPrivate) {
        putBoolean("profile_private", isPrivate);
    }

    /**
     * The stored profile as a UserProfile, whether or not the user has set it up.
     */
    public UserProfile getProfile() {
        // Each field is read with its own default, so an empty store yields id -1, a null username
        // and web URL, an empty name and email, and every flag false.
        return new UserProfile(getId(),
                getUsername(),
                getName(),
                getEmail(),
                getWebUrl(),
                hasProfile(),
                hasTwitter(),
                hasTwitterWritePermission(),
                isProfilePrivate());
    }

    /**
     * A user without a set-up profile is anonymous.
     */
    public boolean isAnonymous() {
        // The same flag that LumiPreferences.getSavedProfile checks before it returns a profile.
        return !hasProfile();
    }

    /**
     * Counts the launch; LumiPreferences.getLaunchCount reads it.
     */
    public void onAppLaunched() {
        // Uses the key constant from LumiPreferences; both classes wrap the default shared
        // preferences, so they address the same value.
        incrementLong(LumiPreferences.KEY_LAUNCH_COUNT);
    }
}
