/*
 * Base for login screens launched by the authenticator. After a successful login it resets app
 * state, removes a stored account that belongs to a different user, creates the system account
 * when none is valid, and returns the name, type and requested token to the waiting response.
 * onDestroy reports a cancellation whenever the launching intent holds a response, so a screen
 * closed without logging in still answers the caller.
 */
package video.lumi.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.AccountAuthenticatorActivityWithToolbar;
import video.lumi.api.requests.TokenRequest;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.ProfilePreferences;

public abstract class SwipeKillSafeAccountAuthenticatorActivity extends AccountAuthenticatorActivityWithToolbar {
    @Override
    public void onDestroy() {
        // Report a cancellation to the launching authenticator response when the activity is destroyed.
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
        }
        super.onDestroy();
    }

    public void onAuthSuccess(TokenRequest.AuthDetails auth) {
        Log.i("SKSAccountAuthenticator", "Successful login");

        final LumiApplication application = LumiApplication.getApplicationInstance();

        application.resetAfterAccountDeleted();

        checkAccountAndFinish(auth);
    }

    protected void checkAccountAndFinish(final TokenRequest.AuthDetails auth) {
        LumiAccount lumiAcc = LumiAuth.getValidAccount(this);
        // Example: stored username "alice" and auth.username "bob" give true, so the old account
        // is removed first. The same name, or no valid account at all, finishes at once.
        final boolean deleteAccountAndFinish = lumiAcc != null && !lumiAcc.getUsername(this).equals(auth.username);

        if (deleteAccountAndFinish) {
            // finishWithAuth waits for the removal callback, so it finds no valid account and
            // creates one for the new user. The Facebook SDK session is signed out as well.
            LumiAuth.deleteAccount(this, (future) -> finishAfterAccountRemoval(auth, future));
            LoginManager.getInstance().logOut();
        } else {
            finishWithAuth(auth);
        }
    }

    final void finishAfterAccountRemoval(final TokenRequest.AuthDetails auth, AccountManagerFuture future) {
        finishWithAuth(auth);
    }

    private void finishWithAuth(TokenRequest.AuthDetails auth) {
        boolean accountCreationFailed = false;
        if (LumiAuth.getValidAccount(this) == null) {
            // Create the system account if there is none yet.
            LumiAccount account = LumiAuth.createAccount(this, auth.username, auth.access_token, auth.ghost_token, false);
            // The profile is stored even when creating the account fails.
            ProfilePreferences.storeProfile(this, auth.id, auth.username);
            if (account == null) {
                Log.w("SKSAccountAuthenticator", "Couldn't create a system account.");
                accountCreationFailed = true;
            }
        }

        // If account creation failed, no result is set and the activity stays open.
        if (!accountCreationFailed) {
            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, auth.username);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, LumiAuth.ACCOUNT_TYPE);

            String requestedTokenType = getIntent().getStringExtra(LumiAuth.ARG_TOKEN_TYPE_TO_RETURN);
            // Only the exact type "ghosttoken" returns the ghost token; a null type or any other
            // type returns the access token.
            if (requestedTokenType != null && requestedTokenType.equals("ghosttoken")) {
                intent.putExtra(AccountManager.KEY_AUTHTOKEN, auth.ghost_token);
            } else {
                intent.putExtra(AccountManager.KEY_AUTHTOKEN, auth.access_token);
            }
            // The extras go to the authenticator response, and setResult gives the same data to a
            // caller that started this activity for a result.
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);

            String text = getString(R.string.toast_instant_login);
            Toast.makeText(getApplication(), text, Toast.LENGTH_LONG).show();

            LumiPreferences lumiPreferences = LumiPreferences.getInstance(this);
            // Marks the user as logged in and clears any pending login before the screen closes.
            lumiPreferences.setLoggedIn(true);
            lumiPreferences.setLoginPending(false);

            finish();
        }

    }
}
