/*
 * Lets the user request a password reset by email. onCreate wires the email field, the button, the
 * toolbar back arrow and the keyboard action, and prefills the address from the extra that start
 * puts in the launch intent. A button click or keyboard submit goes to submitReset, which checks
 * the address locally, switches to the loading state and sends the request. Its callbacks either
 * open the PIN login screen or show an error text, and both restore the idle state. Requests owned
 * by this activity are cancelled in onDestroy.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;

public class RequestPasswordResetActivity extends LumiActivity {

    private EditText emailField;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button resetButton;
    /**
     * Created with this activity as owner, which is what lets onDestroy cancel its pending
     * requests.
     */
    private LumiApi accountApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_password_reset);

        emailField = findViewById(R.id.api_key);
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.status_text);
        resetButton = findViewById(R.id.contine_button);
        resetButton.setOnClickListener(this::onResetClick);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        // The key must match the one written by start; when the caller passed a null email there
        // is no extra and the field stays empty.
        String email = getIntent().getStringExtra("EXTRA_LOGIN_EMAIL");
        if (email != null) {
            emailField.setText(email);
        }

        emailField.setOnEditorActionListener(this::onEditorAction);

        accountApi = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);
    }

    @SuppressWarnings("unused")
    final void onResetClick(View v) {
        submitReset();
    }

    @SuppressWarnings("unused")
    final void onBackClick(View v) {
        finish();
    }

    /**
     * IME_NULL is what an Enter key without an editor action reports, so hardware Enter also
     * submits; returning true consumes the action, and any other action id is left to the default
     * handling.
     */
    final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            submitReset();
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        accountApi.cancelRequests();
    }

    public static void start(Activity context, String email) {
        Intent intent = new Intent(context, RequestPasswordResetActivity.class);

        // The extra is only added when non-null, which pairs with the null check in onCreate.
        if (email != null) {
            intent.putExtra("EXTRA_LOGIN_EMAIL", email);
        }

        context.startActivity(intent);
        // These open animations pair with the close animations applied in onBackPressed.
        context.overridePendingTransition(R.anim.activity_anim_open_enter, R.anim.activity_anim_open_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called straight after super.onBackPressed finishes the activity, since a transition
        // override must follow the finish to take effect.
        overridePendingTransition(R.anim.activity_anim_close_enter, R.anim.activity_anim_close_exit);
    }

    private boolean isEmailValid() {
        // Matches the whole text against Android's email pattern; an empty field fails, so nothing
        // is sent.
        return Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches();
    }

    private void submitReset() {
        if (isEmailValid()) {
            // Hiding the button and disabling the field blocks a second request until a callback
            // restores the idle state.
            showLoadingState();

            accountApi.requestPasswordReset(emailField.getText().toString(),
                    response -> {
                        onResetSuccess(response);
                    },
                    error -> {
                        onResetError(error);
                    });

        } else {
            emailField.setError(getString(R.string.error_invalid_email));
        }
    }

    final void onResetError(VolleyError error) {
        showIdleState();

        progressBar.setVisibility(View.GONE);
        // Reuses the login screen's mapping from a Volley error to text, with the given string
        // resource as its fallback.
        String message = LoginActivity.getLoginErrorMessage(this, error, R.string.sign_in_error_login_in_description);
        statusText.setText(message);
    }

    final void onResetSuccess(Boolean response) {
        // The field is disabled during the request, so the address handed to the PIN screen is the
        // one that was sent; the Boolean response is not inspected.
        LoginByPinActivity.start(this, emailField.getText().toString());
        showIdleState();
    }

    private void showIdleState() {
        resetButton.setVisibility(View.VISIBLE);
        emailField.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * The exact inverse of showIdleState for all four views.
     */
    private void showLoadingState() {
        resetButton.setVisibility(View.GONE);
        emailField.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.INVISIBLE);
    }
}
