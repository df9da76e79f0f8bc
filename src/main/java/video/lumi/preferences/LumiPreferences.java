/*
 * Typed getters and setters over the default shared preferences for settings, notification state,
 * linked-account tokens, login and onboarding flags, usage counters and prompt flags. Each
 * getInstance call builds a new wrapper, so instances hold no values of their own; everything
 * lives in the shared file. ProfilePreferences reads and writes that same file, so keys here must
 * not collide with its "profile_" keys. A key that was never written falls back to the default
 * passed by its getter.
 */
package video.lumi.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import video.lumi.profile.UserProfile;

/**
 * App-wide settings and counters, kept in the default shared preferences so the settings screen
 * (res/xml/prefs) edits the same keys.
 */
public class LumiPreferences extends Preferences {

    /**
     * Who may trigger a like or comment notification.
     */
    public enum NotificationSetting {
        /**
         * Stored by name and read back with valueOf, so a renamed constant reads back as EVERYONE.
         */
        EVERYONE, NEVER, ONLY_FRIENDS
    }

    /**
     * The Twitter token and secret of the linked account.
     */
    public static class TwitterAuth {
        public final String token;
        public final String secret;

        public TwitterAuth(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }

    // Keys also used by res/xml/prefs.
    public static final String KEY_DIGEST_ENABLED = "digest_enabled";
    public static final String KEY_LIKE_NOTIFICATIONS = "like_notifications";
    public static final String KEY_COMMENT_NOTIFICATIONS = "comment_notifications";
    public static final String KEY_FOLLOWING_NOTIFICATIONS = "following_notifications";
    public static final String KEY_OPEN_LINKS_EXTERNALLY = "open_links_externally";
    public static final String KEY_SUGGESTIONS_ENABLED = "suggestions_enabled";

    /**
     * Written by ProfilePreferences.onAppLaunched.
     */
    static final String KEY_LAUNCH_COUNT = "launch_count";

    /**
     * Gap after which onActivityResumed counts a new session.
     */
    private static final long SESSION_GAP_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private final Context context;

    private LumiPreferences(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
        this.context = context;
    }

    public static LumiPreferences getInstance(Context context) {
        // Wraps the application context, which getSavedProfile later passes on to
        // ProfilePreferences.
        return new LumiPreferences(context.getApplicationContext());
    }

    // Digest and notifications

    public long getLastDigestTime() {
        // 0 means no digest time has been recorded yet.
        return getLong("last_digest_time", 0L);
    }

    public void setLastDigestTime(long time) {
        putLong("last_digest_time", time);
    }

    public boolean isDigestEnabled() {
        // Defaults to true, like suggestions and following notifications, so these features are on
        // until they are switched off in settings.
        return getBoolean(KEY_DIGEST_ENABLED, true);
    }

    /**
     * Never null: before any notification was dismissed this is the epoch.
     */
    public Date getLastNotificationDate() {
        return new Date(getLong("last_notification_date", 0L));
    }

    public void setLastNotificationDate(Date date) {
        // Null stores 0, so the getter then returns the epoch rather than null.
        putLong("last_notification_date", date != null ? date.getTime() : 0L);
    }

    public boolean hasUnreadNotifications() {
        return getBoolean("has_unread_notifications", false);
    }

    public void setHasUnreadNotifications(boolean hasUnread) {
        putBoolean("has_unread_notifications", hasUnread);
    }

    /**
     * The badge count: 1 while there are unread notifications, else 0.
     */
    public long getNotificationCount() {
        return hasUnreadNotifications() ? 1L : 0L;
    }

    /**
     * True when the date is newer than the newest notification seen so far; that date is then
     * remembered, so the same notification is fresh only once.
     */
    public boolean isFreshNotification(Date newest) {
        // Example: with 1000 stored, a date at 1000 or a null date returns false and stores
        // nothing. A date at 1500 returns true and stores 1500, so a second call with 1500 returns
        // false.
        if (newest == null || newest.getTime() <= getLong("newest_notification_seen", 0L)) {
            return false;
        }
        putLong("newest_notification_seen", newest.getTime());
        return true;
    }

    public boolean isFollowingNotificationsEnabled() {
        return getBoolean(KEY_FOLLOWING_NOTIFICATIONS, true);
    }

    public NotificationSetting getLikeNotificationSetting() {
        return readNotificationSetting(KEY_LIKE_NOTIFICATIONS);
    }

    public NotificationSetting getCommentNotificationSetting() {
        return readNotificationSetting(KEY_COMMENT_NOTIFICATIONS);
    }

    private NotificationSetting readNotificationSetting(String key) {
        // A stored string that matches no enum name falls back to EVERYONE instead of letting
        // valueOf throw.
        String value = getString(key, NotificationSetting.EVERYONE.name());
        try {
            return NotificationSetting.valueOf(value);
        } catch (IllegalArgumentException e) {
            return NotificationSetting.EVERYONE;
        }
    }

    // Linked social accounts

    public String getFacebookToken() {
        return getString("facebook_token", null);
    }

    public void setFacebookToken(String token) {
        putString("facebook_token", token);
    }

    /**
     * The linked Twitter account stored by setTwitterAuth, or null when none is linked.
     */
    public TwitterAuth getTwitterToken() {
        String token = getString("twitter_token", null);
        String secret = getString("twitter_secret", null);
        // Both halves must be present; one without the other counts as not linked.
        if (token == null || secret == null) {
            return null;
        }
        return new TwitterAuth(token, secret);
    }

    public void setTwitterAuth(TwitterAuth auth) {
        // Null clears both keys through putString, so getTwitterToken returns null afterwards.
        putString("twitter_token", auth != null ? auth.token : null);
        putString("twitter_secret", auth != null ? auth.secret : null);
    }

    // Login and onboarding

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged_in", loggedIn);
    }

    public void setLoginPending(boolean pending) {
        putBoolean("login_pending", pending);
    }

    /**
     * A user is registered once onboarding has completed or after a login.
     */
    public boolean isRegistered() {
        // Either flag is enough, so setLoggedIn(false) does not unregister a user who completed
        // onboarding.
        return hasCompletedOnboarding() || getBoolean("logged_in", false);
    }

    public void setOnboardingStarted(boolean started) {
        putBoolean("onboarding_started", started);
    }

    public void setOnboardingCompleted(boolean completed) {
        putBoolean("onboarding_completed", completed);
    }

    public boolean hasCompletedOnboarding() {
        // Defaults to false, so a fresh install is not registered until onboarding completes or a
        // login is stored.
        return getBoolean("onboarding_completed", false);
    }

    public void setFromFacebookAd() {
        putBoolean("from_facebook_ad", true);
    }

    public void markProfileSetupShown() {
        putBoolean("profile_setup_shown", true);
    }

    /**
     * The stored profile of the current user, or null when the user has no profile yet.
     */
    public UserProfile getSavedProfile() {
        // hasProfile gates the read, because getProfile would otherwise build a profile from
        // default values.
        ProfilePreferences prefs = ProfilePreferences.getInstance(context);
        if (!prefs.hasProfile()) {
            return null;
        }
        return prefs.getProfile();
    }

    // Contacts and suggestions

    public boolean isSuggestionsEnabled() {
        return getBoolean(KEY_SUGGESTIONS_ENABLED, true);
    }

    public boolean isContactUploadAllowed() {
        // Off until the user allows it, unlike the feature flags above, which default to on.
        return getBoolean("contact_upload_allowed", false);
    }

    public void setContactUploadAllowed(boolean allowed) {
        putBoolean("contact_upload_allowed", allowed);
    }

    // Counters. A like or a skip counts once in the current count; every like, skip and undo is
    // an action.

    public void notifyLiked() {
        // Example: a like followed by an unlike leaves toggle_on_count where it started, but
        // current_count one higher and action_count and shown_count two higher.
        incrementLong("toggle_on_count");
        incrementLong("current_count");
        countAction();
    }

    public void notifyUnliked() {
        decrementLong("toggle_on_count");
        countAction();
    }

    public void notifyDismissed() {
        incrementLong("toggle_off_count");
        incrementLong("current_count");
        countAction();
    }

    public void notifyUndismissed() {
        decrementLong("toggle_off_count");
        countAction();
    }

    private void countAction() {
        // Both grow on every action; resetCounter zeroes only shown_count, so action_count keeps
        // the lifetime total.
        incrementLong("action_count");
        incrementLong("shown_count");
    }

    private void decrementLong(String key) {
        // Clamped at zero: an undo with nothing counted leaves 0 rather than -1.
        putLong(key, Math.max(0L, getLong(key, 0L) - 1L));
    }

    public long getToggleOnCount() {
        return getLong("toggle_on_count", 0L);
    }

    public long getToggleOffCount() {
        return getLong("toggle_off_count", 0L);
    }

    public long getCurrentCount() {
        return getLong("current_count", 0L);
    }

    public long getActionCount() {
        return getLong("action_count", 0L);
    }

    /**
     * Actions since the last resetCounter.
     */
    public long getShownCount() {
        return getLong("shown_count", 0L);
    }

    /**
     * How many times resetCounter was called, i.e. how often the interstitial was shown.
     */
    public long getInterstitialCount() {
        return getLong("interstitial_count", 0L);
    }

    public void resetCounter() {
        putLong("shown_count", 0L);
        incrementLong("interstitial_count");
    }

    /**
     * Null until resetLastShownDate is first called.
     */
    public Date getLastShownDate() {
        // -1 marks a date never set, because a real clock time is never negative, while 0 would be
        // a valid epoch.
        long time = getLong("last_shown_date", -1L);
        return time < 0 ? null : new Date(time);
    }

    /**
     * Sets the last shown date to now.
     */
    public void resetLastShownDate() {
        putLong("last_shown_date", System.currentTimeMillis());
    }

    /**
     * Loads of the story feeds that came from the network.
     */
    public long getSwipeCount() {
        // markBricksFetched and markTimelineLoaded both add to this same key.
        return getLong("feed_load_count", 0L);
    }

    public void markBricksFetched() {
        incrementLong("feed_load_count");
    }

    public void markTimelineLoaded() {
        incrementLong("feed_load_count");
    }

    public long getLaunchCount() {
        return getLong(KEY_LAUNCH_COUNT, 0L);
    }

    public long getSessionCount() {
        return getLong("session_count", 0L);
    }

    /**
     * A resume more than 30 minutes after the previous one starts a new session.
     */
    public void onActivityResumed() {
        long now = System.currentTimeMillis();
        // The first resume after install finds last_resumed at 0 and so always starts a session.
        // Example: resumes at minutes 0, 20 and 55 count two sessions, since only the 35-minute
        // gap is over 30.
        if (now - getLong("last_resumed", 0L) > SESSION_GAP_MILLIS) {
            incrementLong("session_count");
        }
        // Written on every resume, so the gap is measured from the previous resume, not from the
        // start of the session.
        putLong("last_resumed", now);
    }

    // Prompts

    public boolean isSurveyShown() {
        return getBoolean("survey_shown", false);
    }

    public void setSurveyShown(boolean shown) {
        putBoolean("survey_shown", shown);
    }

    public boolean isCompleteProfileScheduled() {
        return getBoolean("complete_profile_scheduled", false);
    }

    public void setCompleteProfileScheduled(boolean scheduled) {
        putBoolean("complete_profile_scheduled", scheduled);
    }

    public boolean isShareAppShown() {
        return getBoolean("share_app_shown", false);
    }

    public void setShareAppShown(boolean shown) {
        putBoolean("share_app_shown", shown);
    }

    public boolean hasDismissedVideoPromo() {
        return getBoolean("video_promo_dismissed", false);
    }

    public void setVideoPromoDismissed() {
        putBoolean("video_promo_dismissed", true);
    }

    // Links

    public boolean shouldOpenLinksExternally() {
        return getBoolean(KEY_OPEN_LINKS_EXTERNALLY, false);
    }
}
