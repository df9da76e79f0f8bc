/*
 * Blocks the user on an error-style screen until the signed-in user's profile has been fetched
 * from the API. The fetch starts as soon as the screen is created and a spinner shows while it
 * runs. Success opens the video timeline carousel, and failure reveals a message with a retry
 * button that runs the same fetch again. Both outcomes are sent as onboarding analytics events.
 */
package video.lumi.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.analytics.Analytics;
import video.lumi.timeline.VideoTimelineCarouselActivity;
import video.lumi.view.LumiSpinner;

public class ForceProfileUpdateActivity extends LumiActivity {
	
	Button retryButton;
	View messageView;
	LumiSpinner spinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_error);
		messageView = findViewById(R.id.textView);
		spinner = findViewById(R.id.lumiSpinner);
		retryButton = findViewById(R.id.button);

		// The method reference sends every tap down the same path as the first attempt in
		// onCreate.
		retryButton.setOnClickListener(this::onRetryClick);
		
		startProfileUpdate();
	}
	
	final void onRetryClick(View button) {
		startProfileUpdate();
	}
	
	/**
	 * Hides the failure controls before each attempt so a retry starts from the same state as the
	 * first load; onFailure is the only place that shows them again.
	 */
	private void startProfileUpdate() {
		retryButton.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		spinner.start();
		
		// The tracker is read once per attempt and captured by both callbacks below.
		Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		
		ProfileManager.fetchProfile(getApi(), ForceProfileUpdateActivity.this,
				new ProfileManager.NetworkProfileListener() {
					
					@Override
					public void onSuccess(UserProfile profile) {
						VideoTimelineCarouselActivity.start(ForceProfileUpdateActivity.this);
						Analytics.event(tracker, Analytics.Category.Onboarding,
									Analytics.Action.ForcedProfileUpdateSuccess, "", 1L).send();
					}
					
					@Override
					public void onFailure() {
						spinner.stop();
						messageView.setVisibility(View.VISIBLE);
						retryButton.setVisibility(View.VISIBLE);
						Analytics.event(tracker, Analytics.Category.Onboarding,
								Analytics.Action.ForcedProfileUpdateFailed, "", 1L).send();
					}
				});
	}
	
	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity,ForceProfileUpdateActivity.class));
	}
}
