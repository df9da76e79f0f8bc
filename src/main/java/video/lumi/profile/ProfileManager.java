/*
 * Keeps the signed-in user's profile in ProfilePreferences in step with the server. fetchProfile
 * requests the user's own profile, writes each returned field into the preferences, stamps profile
 * version 1 and passes the stored profile to an optional NetworkProfileListener. A failed request
 * is logged and reported through onFailure. needsProfileUpdate checks the same preferences, and
 * refreshProfile wraps the fetch so its listener always receives a profile.
 */
package video.lumi.profile;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.api.LumiApi;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.ProfileRequest.ProfileResult;
import video.lumi.preferences.ProfilePreferences;

public final class ProfileManager {
	
	public static boolean needsProfileUpdate(Context appContext) {
		ProfilePreferences profile = ProfilePreferences.getInstance(appContext);
		// For example, id 42 with version 0 returns true, and id 42 with version 1 returns false,
		// which is the state saveProfile leaves after a successful fetch.
		return (profile.getId() < 0 || profile.getProfileVersion() != 1L);
	}

	public static void fetchProfile(LumiApi api, Context appContext,
							 NetworkProfileListener listener) {

		api.getUserProfile(UserRef.SELF,
				(ProfileResult profile) -> saveProfile(appContext, listener, profile),
				(VolleyError error) -> notifyFailure(listener, error));
	}
	
	private static void saveProfile(Context appContext,
												NetworkProfileListener listener,
												ProfileResult profile) {
		ProfilePreferences prefs = ProfilePreferences.getInstance(appContext);
		prefs.setId(profile.id);
		prefs.setUsername(profile.username);
		prefs.setName(profile.name);
		prefs.setEmail(profile.email);
		prefs.setWebUrl(profile.webUrl);

		prefs.setHasProfile(profile.hasProfile);
		prefs.setHasTwitter(profile.hasTwitter);
		prefs.setHasTwitterWritePermission(profile.hasTwitterWritePermission);
		prefs.setProfilePrivate(profile.isPrivate);
		// needsProfileUpdate compares against this stamp, and the listener is called only after it
		// is written.
		prefs.setProfileVersion(1L);

		// Null is allowed here because loadCurrentProfile passes no listener.
		if (listener != null) {
			listener.onSuccess(loadCurrentProfile(appContext));
		}
	}
	
	private static void notifyFailure(NetworkProfileListener listener, VolleyError error) {
		Log.w("ProfileManager", "Couldn't update current user profile.", error);
		if (listener != null) {
			listener.onFailure();
		}
	}
	
	public static void refreshProfile(Context appContext, ProfileListener listener) {
		fetchProfile(LumiApplication.getApplicationInstance().createApi(), appContext, new NetworkProfileListener() {
			@Override
			public void onSuccess(UserProfile result) {
				listener.onProfileReady(result);
			}

			@Override
			public void onFailure() {
				// On failure the listener still gets an answer, built from whatever the
				// preferences currently hold.
				UserProfile profile = loadCurrentProfile(appContext);
				listener.onProfileReady(profile);
			}
		});
	}
	
	// Starts a background refresh and returns the profile currently stored in the preferences.
	public static UserProfile loadCurrentProfile(Context appContext) {
		fetchProfile(LumiApplication.getApplicationInstance().createApi(), appContext, null);
		
		return ProfilePreferences.getInstance(appContext).getProfile();
	}

public interface NetworkProfileListener {
    void onSuccess(UserProfile userProfile);

    void onFailure();
}

public interface ProfileListener {
    void onProfileReady(UserProfile userProfile);
}
}
