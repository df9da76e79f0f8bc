/*
 * Popup state kept in a shared preferences file named after the current profile id, so each user
 * on the device has separate flags and counters. The file is chosen when getInstance builds the
 * wrapper, so a profile id stored later applies only to instances made after it.
 * shouldShowTwitterExpiredPopup combines this file with ProfilePreferences and the Twitter token
 * held by LumiPreferences.
 */
package video.lumi.preferences;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * State of the interstitial popups, kept per user: each profile id has its own file.
 */
public class PopupPreferences extends Preferences {

    private final Context context;

    private PopupPreferences(Context context) {
        // Example: profile id 42 gives the file "popups-42"; with no profile stored the id is -1
        // and the file is "popups--1".
        super(context.getSharedPreferences("popups-" + ProfilePreferences.getInstance(context).getId(),
                Context.MODE_PRIVATE));
        this.context = context;
    }

    public static PopupPreferences getInstance(Context context) {
        return new PopupPreferences(context.getApplicationContext());
    }

    // Connect Facebook or Twitter popup

    public int getConnectPopupStage() {
        // Stored as a long by incrementLong and narrowed to int here.
        return (int) getLong("connect_popup_stage", 0L);
    }

    public void incrementConnectPopupStage() {
        incrementLong("connect_popup_stage");
    }

    public long getConnectPopupShownAt() {
        return getLong("connect_popup_shown_at", 0L);
    }

    public void setConnectPopupShownAt(long count) {
        putLong("connect_popup_shown_at", count);
    }

    // Follow friends popup

    public void setFriendsPopupShown() {
        putBoolean("friends_popup_shown", true);
    }

    public void setFriendsPopupShownAt(long count) {
        putLong("friends_popup_shown_at", count);
    }

    // Share profile popup

    public boolean isShareProfileEnabled() {
        return getBoolean("share_profile_enabled", true);
    }

    public void setShareProfileEnabled(boolean enabled) {
        putBoolean("share_profile_enabled", enabled);
    }

    // Twitter expired popup

    /**
     * True when the profile says Twitter is linked but the app holds no Twitter token, the user
     * did not choose "never again", and the popup was last shown at least the given time ago.
     */
    public boolean shouldShowTwitterExpiredPopup(long interval, TimeUnit unit) {
        if (getBoolean("twitter_expired_never_again", false)) {
            return false;
        }
        boolean expired = ProfilePreferences.getInstance(context).hasTwitter()
                && LumiPreferences.getInstance(context).getTwitterToken() == null;
        if (!expired) {
            return false;
        }
        long shownAt = getLong("twitter_expired_shown_at", 0L);
        // Example: a popup never shown has shownAt 0, so the check passes at once. One shown 10
        // hours ago, with interval 1 and TimeUnit.DAYS, fails until 14 more hours have passed.
        return System.currentTimeMillis() - shownAt >= unit.toMillis(interval);
    }

    public void markTwitterExpiredPopupShown() {
        putLong("twitter_expired_shown_at", System.currentTimeMillis());
    }

    public void setTwitterExpiredNeverAgain(boolean neverAgain) {
        putBoolean("twitter_expired_never_again", neverAgain);
    }
}
