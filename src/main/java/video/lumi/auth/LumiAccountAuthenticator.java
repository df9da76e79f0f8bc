/*
 * Authenticator the system AccountManager calls for this account type. addAccount refuses when a
 * valid account already exists, returning an error bundle and showing a toast; otherwise it
 * returns an intent for LoginActivity that carries the response object. getAuthToken returns a
 * cached token of the requested type, or, if none is cached, an intent for LoginActivity with the
 * account name and the requested type, so the login screen can answer the response itself.
 * Editing, confirming, updating and feature checks return null.
 */
package video.lumi.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import video.lumi.R;
import video.lumi.activity.LoginActivity;

public class LumiAccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    public LumiAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // hasAccount counts only accounts holding both tokens, so an account whose tokens were
        // invalidated does not block a new login.
        if (LumiAuth.hasAccount(mContext)) {
            // Allow a single Lumi account at a time
            return createErrorBundle();
        } else {
            return createLoginBundle(response);
        }
    }

    private Bundle createLoginBundle(AccountAuthenticatorResponse response) {
        Intent i = new Intent(mContext, LoginActivity.class);
        // The response travels with the intent so the login activity can report the result or a
        // cancellation back to the waiting AccountManager caller.
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, i);
        return reply;
    }

    @SuppressLint("ShowToast")
    private Bundle createErrorBundle() {
        Bundle errorBundle = new Bundle();
        errorBundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
        // The error code and the message from resources go back to the caller instead of an
        // intent, so no login screen opens.
        errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.error_account_exists));

        // Authenticator calls can arrive on a thread without a Looper, and a Toast needs one, so
        // the toast is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(this::showErrorToast);

        return errorBundle;
    }

    final void showErrorToast() {
        Toast.makeText(mContext, R.string.error_account_exists, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);

        Bundle result;
        // TextUtils.isEmpty treats an empty cached token the same as a missing one, so either case
        // leads to the login intent.
        if (!TextUtils.isEmpty(authToken)) {
            // We already have this token
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            final Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra(LumiAuth.ARG_EXISTING_USERNAME, account.name);
            // The login activity reads this type and returns the ghost token only for
            // "ghosttoken", otherwise the access token.
            intent.putExtra(LumiAuth.ARG_TOKEN_TYPE_TO_RETURN, authTokenType);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Every token type gets the same label.
        return "Lumi";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
