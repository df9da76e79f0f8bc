package video.lumi.profile;

/**
 * Gets exactly one callback per fetchProfile call. onFailure carries no cause.
 */
public interface ProfileManager$NetworkProfileListener {
    void onSuccess(UserProfile userProfile);

    void onFailure();
}
