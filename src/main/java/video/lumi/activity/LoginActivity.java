/*
 * Runs the email and password sign-in screen. onCreate binds the views and wires the button, the
 * keyboard send action and the reset link, and pre-fills the email from the launching intent. A
 * sign-in attempt validates the fields, switches the form to its loading state and requests a
 * token. Success hands the details to the inherited onAuthSuccess. Failure restores the idle form
 * and shows the text chosen by getLoginErrorMessage, which LoginByPinActivity also uses for PIN
 * failures.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.ValidationError;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.requests.TokenRequest;
import video.lumi.auth.SwipeKillSafeAccountAuthenticatorActivity;
import video.lumi.utils.NetworkUtils;

/**
 * Email and password sign-in screen. A returned token is handed to onAuthSuccess.
 */
public class LoginActivity extends SwipeKillSafeAccountAuthenticatorActivity {

	private TextView emailField;
	private TextView passwordField;
	private Button signInButton;
	private ProgressBar progressBar;
	/**
	 * Holds request errors; hidden while a request is running and empty after clearError.
	 */
	private TextView errorText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		emailField = findViewById(R.id.sign_in_email_input);
		passwordField = findViewById(R.id.sign_in_password_input);
		errorText = findViewById(R.id.sign_in_error_text);
		signInButton = findViewById(R.id.sign_in_button);
		progressBar = findViewById(R.id.sign_in_progress);

		signInButton.setOnClickListener(this::signInClicked);

		final Toolbar toolbar = findViewById(R.id.main_toolbar);
		toolbar.setTitle(getString(R.string.sign_in_title));
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(this::onBackClicked);

		// Must follow the findViewById calls above, because it writes into emailField and moves
		// focus to passwordField.
		fillEmailFromIntent();

		passwordField.setOnEditorActionListener(this::handleEditorAction);
		TextView loginByEmailButton = findViewById(R.id.sign_in_email_button);
		loginByEmailButton.setOnClickListener(this::launchEmailLogin);
		// The form opens idle with an empty error, the same state a failed request returns to.
		clearError();
		showFormIdle();
	}

	final void onBackClicked(View v) {
		finish();
	}

	private boolean handleEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
		boolean handled = false;
		// Only the keyboard's send action submits, and it passes signInButton as the view
		// argument.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			signInClicked(signInButton);
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.screenView(LumiApplication.getApplicationInstance().getTracker(), this).send();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This check also runs when the user returns from the background, so a reset required
		// meanwhile closes the screen then.
		if (LumiApplication.getApplicationInstance().isResetRequired()) {
			Log.d("LoginActivity", "Finishing due to app reset.");
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;

		switch (menuItem.getItemId()) {
			case android.R.id.home:
				// The toolbar home item behaves exactly like the back key.
				super.onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(menuItem);
				break;
		}

		return handled;
	}

	public static void start(Activity activity, String existingUsername) {
		Log.d("LoginActivity", "Showing activity with email: " + existingUsername);
		Intent intent = new Intent(LumiApplication.getContext(), LoginActivity.class);
		// fillEmailFromIntent reads this extra; a null username leaves the email field empty and
		// focus where it was.
		intent.putExtra("ARG_EXISTING_USERNAME", existingUsername);
		activity.startActivity(intent);
	}

	private void fillEmailFromIntent() {
		Intent intent = getIntent();
		String existingUsername = intent.getStringExtra("ARG_EXISTING_USERNAME");
		if (existingUsername != null) {
			emailField.setText(existingUsername);
			passwordField.requestFocus();
		}
	}

	public void signInClicked(View view) {
		if (validateInput()) {
			// The email is trimmed but the password is sent exactly as typed, leading and trailing
			// spaces included.
			String username = emailField.getText().toString().trim();
			String password = passwordField.getText().toString();
			attemptLogin(username, password);
		}
	}

	public void launchEmailLogin(View view) {
		String email = emailField.getText().toString().trim();
		// RequestPasswordResetActivity receives the email only when it matches the platform email
		// pattern; text without an @, for example, passes null.
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			RequestPasswordResetActivity.start(this, email);
		} else {
			RequestPasswordResetActivity.start(this, null);
		}
	}

	/**
	 * Email is checked first, so only one field error shows at a time; an email of only spaces
	 * counts as empty.
	 */
	private boolean validateInput() {
		boolean valid = false;
		if (emailField.getText().toString().trim().isEmpty()) {
			emailField.setError(getString(R.string.login_login_required));
		} else if (passwordField.getText().toString().isEmpty()) {
			passwordField.setError(getString(R.string.login_password_required));
		} else {
			valid = true;
		}

		return valid;
	}

	private void attemptLogin(String username, String password) {
		clearError();
		showFormLoading();
		// A new api is built for each attempt, with this activity passed for both arguments.
		LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);

		api.requestAuthToken(username, password, this::onLoginSuccess, this::onLoginError);
	}

	final void onLoginSuccess(final TokenRequest.AuthDetails authDetails) {
		onAuthSuccess(authDetails);
	}

	final void onLoginError(final VolleyError error) {
		showLoginError(error);
	}

	private void showLoginError(VolleyError error) {
		showFormIdle();
		setErrorMessage(getLoginErrorMessage(this, error, R.string.login_error_generic));
	}

	/**
	 * Chooses the message in this order: a ValidationError's own text, "not connected" when there
	 * is no response, the parsed body for HTTP 400, otherwise the generic error_occurred. For
	 * example, a 401 gives error_occurred, while a 400 with reason "invalid_grant" gives
	 * generalErrorStringResId.
	 */
	public static String getLoginErrorMessage(Context context, VolleyError error, int generalErrorStringResId) {
		String errorMsg = null;

		if (error instanceof ValidationError) {
			errorMsg = ((ValidationError) error).getLocalizedText();
		} else if (error.networkResponse == null) {
			Log.e("LoginActivity", "Failed login: " + error.toString());
			errorMsg = context.getString(R.string.error_not_connected);
		} else {
			NetworkUtils.logVolleyError("LoginActivity", "Failed login", error);
			if (error.networkResponse.statusCode == 400) {
				errorMsg = parseErrorResponse(context, error.networkResponse, generalErrorStringResId);
			} else {
				errorMsg = context.getString(R.string.error_occurred);
			}
		}

		return errorMsg;
	}

	private static String parseErrorResponse(Context context, NetworkResponse response, int generalErrorStringResId) {
		String parsed;
		try {
			// The charset comes from the response headers and decodes the raw body bytes into the
			// JSON text.
			String charset = HttpHeaderParser.parseCharset(response.headers);
			parsed = new String(response.data, charset);
			JSONObject json = new JSONObject(parsed);

			// getString throws JSONException when the "error" key is missing, which leads to the
			// catch below.
			String reason = json.getString("error");
			switch (reason) {
				case "invalid_grant":
					parsed = context.getString(generalErrorStringResId);
					break;
				case "pin_requests_exceeded":
					parsed = context.getString(R.string.login_error_pin_requests_exceeded);
					break;
				default:
					Log.e("LoginActivity", "Unexpected error reason: " + reason);
					parsed = context.getString(generalErrorStringResId);
					break;

			}

		} catch (UnsupportedEncodingException | JSONException e) {
			// An undecodable or non-JSON body, or one with no "error" field, yields error_occurred
			// rather than the caller's generic string.
			Log.e("LoginActivity", "Error parsing JSON error.", e);
			parsed = context.getString(R.string.error_occurred);
		}

		return parsed;
	}

	private void showFormIdle() {
		signInButton.setVisibility(View.VISIBLE);
		emailField.setEnabled(true);
		passwordField.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		errorText.setVisibility(View.VISIBLE);
	}

	private void showFormLoading() {
		// INVISIBLE keeps the button's layout space while the progress bar shows.
		signInButton.setVisibility(View.INVISIBLE);
		emailField.setEnabled(false);
		passwordField.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.INVISIBLE);
	}

	private void clearError() {
		// Clears only the text; visibility is left to showFormIdle and showFormLoading.
		this.setErrorMessage("");
	}

	private void setErrorMessage(String errorMsg) {
		errorText.setText(errorMsg);
	}
}
