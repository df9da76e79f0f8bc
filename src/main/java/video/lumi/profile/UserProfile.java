package video.lumi.profile;

/**
 * Immutable snapshot: every value is fixed at construction and read straight from the public
 * fields.
 */
public final class UserProfile {
	
	public final int id;
	public final String username;
	public final String name;
	public final String avatarUrl;
	
	public final String bio;
	
	public final boolean emailVerified;
	public final boolean allowsPush;
	public final boolean isPublic;
	public final boolean isPremium;
	
	/**
	 * Arguments are positional, so callers must keep the order of these nine parameters.
	 */
	public UserProfile(int id, String username, String name, String avatarUrl, String bio,
					   boolean emailVerified, boolean allowsPush, boolean isPublic, boolean isPremium) {
		this.id = id;
		this.username = username;
		this.name = name;
		this.avatarUrl = avatarUrl;
		this.bio = bio;
		this.emailVerified = emailVerified;
		this.allowsPush = allowsPush;
		this.isPublic = isPublic;
		this.isPremium = isPremium;
	}

	/**
	 * Shows only the username and id. A null username prints as "null".
	 */
	@Override
	public String toString() {
		return username + " (id=" + id + ")";
	}
}
