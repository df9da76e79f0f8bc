/*
 * Immutable snapshot of the user's profile with identity, contact, web address and account flags;
 * every field is final and set once by the constructor.
 */
package video.lumi.profile;

public final class UserProfile {
	
	public final int id;
	public final String username;
	public final String name;
	public final String email;
	
	public final String webUrl;
	
	public final boolean hasProfile;
	public final boolean hasTwitter;
	public final boolean hasTwitterWritePermission;
	public final boolean isPrivate;
	
	public UserProfile(int id, String username, String name, String email, String webUrl,
					   boolean hasProfile, boolean hasTwitter, boolean hasTwitterWritePermission, boolean isPrivate) {
		this.id = id;
		this.username = username;
		this.name = name;
		this.email = email;
		this.webUrl = webUrl;
		this.hasProfile = hasProfile;
		this.hasTwitter = hasTwitter;
		this.hasTwitterWritePermission = hasTwitterWritePermission;
		this.isPrivate = isPrivate;
	}

	@Override
	public String toString() {
		// Shows only the username and id, for example "demo (id=42)", and leaves out the email and
		// the other fields.
		return username + " (id=" + id + ")";
	}
}
