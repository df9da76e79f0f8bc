/*
 * Registers the user as an instant user, or confirms an existing account and fetches its profile,
 * while a loading screen stays up for at least two seconds. Registration success, profile success
 * and the end of the delay each call finishIfReady, which moves on to video onboarding only when
 * all of its conditions hold. A failed registration, or three failed profile fetches in a row,
 * shows an error with a retry button. onResume handles an application reset flag and a pending
 * retry, and onStart logs installed apps and connectivity.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.RegisterAndBootstrap;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.auth.LumiAuth;
import video.lumi.layout.LayoutUtils;
import video.lumi.onboarding.IncompleteOnboardingNotification;
import video.lumi.preferences.LumiPreferences;
import video.lumi.profile.ProfileManager;
import video.lumi.profile.UserProfile;
import video.lumi.timeline.VideoOnboardingActivity;
import video.lumi.utils.NetworkUtils;
import video.lumi.utils.PackageUtils;
import video.lumi.view.LumiSpinner;

public class RegisterAndBootstrapActivity extends LumiActivity {
	/**
	 * Minimum time the loading screen stays up; finishIfReady does nothing until
	 * onBootstrapDelayElapsed has set the flag.
	 */
	private static final long BOOTSTRAP_DELAY_MS = TimeUnit.SECONDS.toMillis(2);

	private RegisterAndBootstrap registerAndBootstrap;
	private boolean pendingRetry = false;
	private boolean bootstrapDelayElapsed = false;
	private View errorView;
	private LumiSpinner spinner;
	private Button retryButton;
	/**
	 * Profile fetch attempts allowed per registration attempt; startRegistration resets it to 3.
	 */
	int retriesLeft = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_and_bootstrap);

		LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);
		Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		// Success goes through finishIfReady, so the delay and profile checks still apply after
		// registration succeeds.
		registerAndBootstrap = new RegisterAndBootstrap(this, api, tracker, () -> finishIfReady(), () -> onRegistrationFailed());

		errorView = findViewById(R.id.error_view);
		spinner = findViewById(R.id.spinner);
		retryButton = findViewById(R.id.retry_button);

		retryButton.setOnClickListener(v -> onRetryClick(v));

		IncompleteOnboardingNotification.setRecoveryCheckEnabled(this, true);

		// Any Facebook login session is ended before registration starts, but only when the
		// Facebook app is installed.
		if (PackageUtils.isFacebookInstalled(this)) {
			LoginManager.getInstance().logOut();
		}

		// Marked as started before any network work; completeOnboarding later marks it completed.
		LumiPreferences.getInstance(this).setOnboardingStarted(true);

		startRegistration();
		showStatus(UiStatus.Loading);

		// The handler is created on the UI thread in onCreate, so the delay callback runs on the
		// UI thread.
		new Handler().postDelayed(() -> onBootstrapDelayElapsed(), BOOTSTRAP_DELAY_MS);
	}

	final void onRetryClick(View v) {
		startRegistration();
		showStatus(UiStatus.Loading);
	}

	final void onBootstrapDelayElapsed() {
		bootstrapDelayElapsed = true;
		finishIfReady();
	}

	@Override
	protected void onStart() {
		super.onStart();

		logAppAvailability();
		logConnectivity();
	}

	private void logAppAvailability() {
		boolean twitterInstalled = PackageUtils.isTwitterInstalled(this);
		boolean fbInstalled = PackageUtils.isFacebookInstalled(this);

		if (twitterInstalled) {
			Log.d("RegisterAndBootstrap", "Twitter app has been detected.");
			logEvent(Analytics.Action.TwitterAppAvailable);
		}
		else {
			Log.d("RegisterAndBootstrap", "Twitter was not detected.");
			logEvent(Analytics.Action.TwitterAppNotAvailable);
		}

		if (fbInstalled) {
			Log.d("RegisterAndBootstrap", "Facebook app has been detected.");
			logEvent(Analytics.Action.FacebookAppAvailable);
		}
		else {
			Log.d("RegisterAndBootstrap", "Facebook was not detected.");
			logEvent(Analytics.Action.FacebookAppNotAvailable);
		}
	}

	private void startRegistration() {
		// The budget is restored on every attempt, including those started from the retry button.
		retriesLeft = 3;

		if (!LumiAuth.hasAccount(this)) {
			registerAndBootstrap.registerAsInstantUser();
		}
		else {
			Log.d("RegisterAndBootstrap", "Existing account detected.");
			// With an existing account the profile fetch and a readiness check run together; the
			// check passes only once the delay has elapsed and no profile update is needed.
			requestProfile();
			finishIfReady();
		}
	}

	final void requestProfile() {
		ProfileManager.fetchProfile(getApi(), this, new ProfileManager.NetworkProfileListener() {

			@Override
			public void onFailure() {
				// With a budget of 3, the first and second failures leave 2 and 1 and fetch again,
				// and the third reaches 0 and shows the error.
				retriesLeft--;

				if (retriesLeft == 0) {
					onRegistrationFailed();
				}
				else {
					requestProfile();
				}
			}

			@Override
			public void onSuccess(UserProfile currentUser) {
				finishIfReady();
			}
		});
	}

	@Override
	protected void onResume() {
		IncompleteOnboardingNotification.cancelRecoveryNotification(this);

		// The reset flag takes priority: it is cleared and onboarding completes at once, skipping
		// any pending retry, all before super.onResume runs.
		if (LumiApplication.getApplicationInstance().isResetRequired()) {
			LumiApplication.getApplicationInstance().clearResetFlag();
			completeOnboarding();
		}
		else if (pendingRetry) {
			pendingRetry = false;
			startRegistration();
		}

		super.onResume();
	}

	private void logConnectivity() {
		NetworkUtils.ConnectivitySummary summary = NetworkUtils.getConnectivitySummary();
		if (summary == null) {
			logEvent(Analytics.Action.Offline);
		}
		else {
			String message = "connectionState=" + summary.getStateName() +
				" networkType=" + summary.getTypeName() +
				" isRoaming=" + summary.roaming;
			// A summary that is not connected logs Disconnected, while a missing summary logs
			// Offline instead.
			Analytics.Action action = summary.connected ? Analytics.Action.Online : Analytics.Action.Disconnected;
			logEventWithMessage(action, message);
		}
	}

	private void showStatus(UiStatus status) {
		// Every widget is reset first, so Loading shows only the running spinner and Error shows
		// only the error view and the retry button.
		spinner.stop();
		retryButton.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

		switch (status) {
			case Error:
				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				break;

			case Loading:
				spinner.start();
				break;

			default:
				break;
		}
	}

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, RegisterAndBootstrapActivity.class);
		activity.startActivity(intent);
	}

	final void finishIfReady() {
		// Called from the delay, from registration success and from profile success. Whichever of
		// these arrives last moves on, once: a screen already finishing or destroyed does not.
		if (LayoutUtils.isActivityUsable(this) && bootstrapDelayElapsed && LumiAuth.hasAccount(this) && !ProfileManager.needsProfileUpdate(this)) {
			logEventWithMessage(Analytics.Action.RabProgress, "ready to move on");
			completeOnboarding();
		}
	}

	final void onRegistrationFailed() {
		showStatus(UiStatus.Error);

		logEventWithMessage(Analytics.Action.ShowError, "register and bootstrap failed");

		// Log out of Facebook
		LoginManager.getInstance().logOut();
	}

	private void completeOnboarding() {
		LumiPreferences.getInstance(this).setOnboardingCompleted(true);

		IncompleteOnboardingNotification.cancelRecoveryNotification(LumiApplication.getContext());

		// The next activity is started after finish(), and overridePendingTransition then applies
		// the fade to that switch.
		finish();

		VideoOnboardingActivity.startWithOnboarding(this);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void logEvent(Analytics.Action action) {
		logEventWithMessage(action, null);
	}

	private void logEventWithMessage(Analytics.Action action, String message) {
		Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		Analytics.event(tracker, Analytics.Category.Onboarding, action, message)
			.send();
	}

	enum UiStatus {
		Loading,
		Error
	}
}
