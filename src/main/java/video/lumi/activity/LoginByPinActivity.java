/*
 * Lets a user sign in with a PIN for an email passed in the launching intent. onCreate reads the
 * email, which is also saved across recreation, wires the submit button and keyboard action, and
 * creates the api used for every submission. submitPin validates the input, switches to the
 * loading state and requests a PIN token, recording analytics along the way. Success passes the
 * details to the inherited onAuthSuccess; failure shows LoginActivity's mapped message with a
 * PIN-specific generic text. start and onBackPressed use matching slide transitions.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.requests.TokenRequest;
import video.lumi.auth.SwipeKillSafeAccountAuthenticatorActivity;

public class LoginByPinActivity extends SwipeKillSafeAccountAuthenticatorActivity {

	private LumiApi api;

	private EditText pinField;
	private Button submitButton;
	private ProgressBar progressBar;
	private TextView errorText;

	/**
	 * Empty means no address; submitPin then refuses to send a request.
	 */
	private String email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_by_pin);

		// The extra is read after the saved value, so when both exist the extra wins, and missing
		// extras throw even on recreation.
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("SAVE_STATE_EMAIL");
		}

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			throw new RuntimeException("No email passed to activity.");
		} else {
			email = extras.getString("EXTRA_LOGIN_EMAIL");
		}

		((TextView) findViewById(R.id.login_pin_email_text)).setText(String.format(getString(R.string.login_pin_email_text), email));

		Toolbar toolbar = findViewById(R.id.main_toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(this::onBackClicked);

		progressBar = findViewById(R.id.sign_in_progress);
		errorText = findViewById(R.id.sign_in_error_text);

		submitButton = findViewById(R.id.sign_in_pin_button);
		submitButton.setOnClickListener(this::onSubmitClicked);

		pinField = findViewById(R.id.sign_in_pin_fld);
		pinField.setOnEditorActionListener(this::onEditorAction);
		// Created once here and reused by every submission until onDestroy cancels its requests.
		api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);
	}

	final void onBackClicked(View v) {
		finish();
	}

	final void onSubmitClicked(View v) {
		submitPin();
	}

	final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		// IME_NULL is reported for a hardware Enter key, so Enter also submits.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
			submitPin();
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.screenView(LumiApplication.getApplicationInstance().getTracker(), this).send();
	}

	private void submitPin() {
		final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		String pin = pinField.getText().toString().trim();
		// An empty email only logs and returns, with no visible error; an empty PIN with an email
		// shows the field error and records PinInvalid.
		if (email.isEmpty() || pin.isEmpty()) {
			if (!email.isEmpty()) {
				pinField.setError(getString(R.string.login_error_pin_required));
				Analytics.event(tracker, Category.Reader, Action.PinInvalid).send();
			} else {
				Log.e("LoginByPinActivity", "No email address, unable to send request.");
			}
			return;
		}

		// The form locks before the request is sent, and PinSubmitted is recorded once per
		// request, whatever its outcome.
		showFormLoading();
		api.requestPinToken(email, pin, this::onPinSuccess, this::onPinError);
		Analytics.event(tracker, Category.Reader, Action.PinSubmitted).send();
	}

	public void onPinSuccess(final TokenRequest.AuthDetails authDetails) {
		onAuthSuccess(authDetails);
		Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Reader, Action.PinSuccess).send();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The email is written before super so it goes into the same saved bundle.
		outState.putString("SAVE_STATE_EMAIL", email);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.cancelRequests();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reverses the slide used by start, so the screen leaves downward.
		overridePendingTransition(R.anim.pull_from_above_in, R.anim.push_down_out);
	}

	public static void start(Activity activity, String email) {
		Intent intent = new Intent(activity, LoginByPinActivity.class);
		intent.putExtra("EXTRA_LOGIN_EMAIL", email);
		activity.startActivity(intent);
		// Applied to the calling activity right after startActivity, so the PIN screen slides up
		// from below.
		activity.overridePendingTransition(R.anim.push_up_in, R.anim.pull_from_below_out);
	}

	final void onPinError(final VolleyError error) {
		// The PIN-specific generic text is used only for a 400 response with reason
		// "invalid_grant" or an unknown reason.
		String errorMsg = LoginActivity.getLoginErrorMessage(this, error, R.string.login_error_pin_generic);

		// The text is set first; showFormIdle then makes errorText visible.
		errorText.setText(errorMsg);
		showFormIdle();
	}

	private void showFormIdle() {
		submitButton.setVisibility(View.VISIBLE);
		pinField.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		errorText.setVisibility(View.VISIBLE);
	}

	private void showFormLoading() {
		// GONE, unlike LoginActivity's INVISIBLE, frees the button's layout space while loading.
		submitButton.setVisibility(View.GONE);
		pinField.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.INVISIBLE);
	}
}
