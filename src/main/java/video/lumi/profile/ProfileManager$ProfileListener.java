package video.lumi.profile;

/**
 * refreshProfile calls this on both success and failure.
 */
public interface ProfileManager$ProfileListener {
    void onProfileReady(UserProfile userProfile);
}
