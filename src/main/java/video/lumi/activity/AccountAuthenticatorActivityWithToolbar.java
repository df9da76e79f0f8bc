/*
 * Carries the account manager's pending request through the screen. The response is read from the
 * launch intent on create and marked as continuing, and it is answered exactly once when the
 * screen finishes.
 */
package video.lumi.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * AppCompat version of android.accounts.AccountAuthenticatorActivity, so account screens can use a
 * Toolbar. The response passed by the authenticator in KEY_ACCOUNT_AUTHENTICATOR_RESPONSE gets the
 * result set through setAccountAuthenticatorResult when the activity finishes, or a cancellation
 * if no result was set.
 */
public abstract class AccountAuthenticatorActivityWithToolbar extends AppCompatActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    private Bundle resultBundle = null;

    /**
     * The bundle is handed to the waiting response only when finish() is called.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the screen was opened directly rather than through the authenticator; finish()
        // then reports nothing.
        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (accountAuthenticatorResponse != null) {
            // Tells the waiting account manager caller that the request is still in progress while
            // the user fills in the screen.
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            // Report the result, or a cancellation when no result was set.
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second finish() does not answer the same request again.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
