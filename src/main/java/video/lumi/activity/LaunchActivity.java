/*
 * Decides where a launcher start should lead, starts that screen and finishes itself. Before
 * routing, it records analytics for an onboarding-notification action and flags users arriving
 * through a Facebook ad link. Registered users get GCM registration started and their Facebook
 * token and WebView cookies cleared. They are then sent to a forced profile update, or to a story
 * or profile named by the intent's URL, or to the timeline when neither URL handler matches.
 * Unregistered users go to RegisterAndBootstrapActivity.
 */
package video.lumi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.gcm.GcmRegistrationIntentService;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.profile.ForceProfileUpdateActivity;
import video.lumi.profile.ProfileManager;
import video.lumi.timeline.VideoTimelineCarouselActivity;
import video.lumi.utils.UrlUtils;

/**
 * The activity that displays as the entry point for the application from a launcher. Its job is only to decide how to open the application and
 * then does that, after which it finishes itself.
 */
public class LaunchActivity extends LumiActivity {

	@Override
	protected boolean shouldTrackScreen() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LumiApplication.getApplicationInstance().clearResetFlag();

		Intent intent = getIntent();

		// Both tracking calls run before the registration check, so they apply to new and
		// registered users alike.
		trackOnboardingNotification(intent);
		trackFacebookAdIntent(intent);

		if (LumiPreferences.getInstance(this).isRegistered()) {
			registerGcm();
			// These clears run on every launch of a registered user, not only after sign-in.
			clearFacebookToken();
			clearCookies();
			// A pending profile update takes precedence: deep-link URLs in the intent are ignored
			// and onAppLaunched is not called.
			if (ProfileManager.needsProfileUpdate(this)) {
				ForceProfileUpdateActivity.launch(this);
			} else {
				ProfilePreferences.getInstance(this).onAppLaunched();
				openTimelineIfUnhandled(intent);
			}
		} else {
			RegisterAndBootstrapActivity.start(this);
		}

		inflateContentView();

		// Reached on every branch, so pressing back from the started screen does not return here.
		finish();
	}

	private void clearCookies() {
		// Removes every cookie in the WebView cookie store, session and persistent alike.
		CookieManager.getInstance().removeAllCookie();
	}

	// Inflates the launch layout without attaching it to the window.
	private void inflateContentView() {
		getLayoutInflater().inflate(R.layout.activity_launch, null, false);
	}


	private void openTimelineIfUnhandled(Intent intent) {
		boolean handled = handleStoryUrl(intent);
		// The non-short-circuit |= runs handleProfileUrl even when a story was opened, so a URL
		// yielding both an id and a username starts both screens.
		handled |= handleProfileUrl(intent);

		if (!handled) {
			VideoTimelineCarouselActivity.start(this);
		}
	}

	private boolean handleStoryUrl(Intent intent) {
		Uri uri = intent.getData();
		// A plain launcher tap carries no data, so this returns false and the timeline opens.
		if (uri != null && intent.getScheme() != null) {
			String id = UrlUtils.extractResourceId(uri);
			if (id != null) {
				Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Reader, Action.LoadFromUrl, "story").send();
				ReaderActivity.startFromDiscover(this, id);
				return true;
			}
		}

		return false;
	}

	private boolean handleProfileUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null && intent.getScheme() != null) {
			String username = UrlUtils.extractUserName(uri);
			if (username != null) {
				Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Profile, Action.LoadFromUrl, "profile").send();
				ProfileActivity.startWithUsername(this, username);
				return true;
			}
		}

		return false;
	}

	private void trackOnboardingNotification(Intent intent) {
		if ("open_from_onboarding_notification".equals(intent.getAction())) {
			// Sent to both the main and the tertiary tracker, with value 1.
			Analytics.event(new Tracker[] {LumiApplication.getApplicationInstance().getTracker(), LumiApplication.getApplicationInstance().getTertiaryTracker()}, Category.Onboarding,
					Action.OnboardingRecoveryNotificationClicked, "clicked", 1L).send();
		}
	}

	private void trackFacebookAdIntent(Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		if (uri != null) {
			final String authority = uri.getAuthority();
			// Only a VIEW intent with scheme "lumi" and authority "facebookads" sets the flag; an
			// https link, for example, is only debug-logged.
			if (Intent.ACTION_VIEW.equals(action) && "lumi".equals(uri.getScheme()) && "facebookads".equals(authority)) {
				Log.i("Launch", "User originates from Facebook ad with URI: " + uri.toString());
				LumiPreferences.getInstance(this).setFromFacebookAd();
			} else {
				Log.d("Launch", "Found non-Facebook ad URI: " + uri.toString());
			}
		}
	}

	private void registerGcm() {
		GcmRegistrationIntentService.start(this);
	}

	private void clearFacebookToken() {
		if (AccessToken.getCurrentAccessToken() != null) {
			AccessToken.setCurrentAccessToken(null);
		}
	}
}
