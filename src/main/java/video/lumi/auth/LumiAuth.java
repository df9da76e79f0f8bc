package video.lumi.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class LumiAuth {

    /**
     * Lets checked exceptions, such as Volley's AuthFailureError subclasses, leave getAuthToken
     * without a throws clause. Callers like getHeaders can then propagate them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

    public static boolean hasAccount(Context context) {
        return getValidAccount(context) != null;
    }

    /**
     * @return An array of all Lumi accounts added to the device.
     */
    public static Account[] getAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(LumiAuth.ACCOUNT_TYPE);
    }

    /**
     * This returns the first account of the type holding both tokens, or null if there is none.
     */
    public static LumiAccount getValidAccount(Context context) {
        for (Account account : getAccounts(context)) {
            LumiAccount lumiAccount = new LumiAccount(account);
            if (isAccountValid(lumiAccount, context)) {
                return lumiAccount;
            }
        }
        return null;
    }

    private static boolean isAccountValid(LumiAccount account, Context context) {
        return account.getAuthToken(context) != null && account.getGhostToken(context) != null;
    }

    /**
     * This blocks on getResult, so it must not run on the main thread. If no account exists,
     * AccountManager may start the add-account flow through the activity. Cancellation becomes
     * UserRefusedToEnterCredsException. Authenticator or I/O errors become
     * AuthFailedUnexpectedlyException.
     */
    public static String getAuthToken(Activity activity, String type) {
        // The auth failures are rethrown without being declared.
        try {
            AccountManagerFuture<Bundle> accFut = AccountManager.get(activity)
                    .getAuthTokenByFeatures(ACCOUNT_TYPE, type, null, activity, null, null, null, null);
            try {
                Bundle result = accFut.getResult();
                return result.getString(AccountManager.KEY_AUTHTOKEN);
            } catch (OperationCanceledException ex) {
                Log.i("LumiAuth", "User refused to enter creds.");
                throw new UserRefusedToEnterCredsException();
            } catch (AuthenticatorException | IOException ex) {
                ex.printStackTrace();
                throw new AuthFailedUnexpectedlyException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates an account for the given user and sets the various access tokens
     * associated with it.
     *
     * @param username       Lumi username
     * @param accessToken    API access token
     * @param ghostToken     API ghost token
     * @param isInstant      whether this user is an instant user
     * @return The account which was created, or `null` if the operation failed
     */
    public static LumiAccount createAccount(Context context, String username, String accessToken, String ghostToken,
                                            boolean isInstant) {

        // Only a valid account blocks creation. Accounts of this type without both tokens are
        // removed below first.
        if (hasAccount(context)) {
            throw new IllegalStateException("Cannot create more than one account.");
        }

        AccountManager accountManager = AccountManager.get(context);
        for (Account account : getAccounts(context)) {
            Log.e("LumiAuth", "Removing an invalid account: " + account);
            // removeAccount finishes later, so an account of the same name could still be there
            // when it is added below. removeAccountExplicitly (API 22) removes it at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        }

        final String accNameToUse;
        // All instant users share the account name "Lumi". The real username is still stored as
        // user data.
        if (isInstant)
            accNameToUse = "Lumi";
        else
            accNameToUse = username;

        Account account = new Account(accNameToUse, ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account cannot be added, for example when it
        // already exists. In that case null is returned and no data is written.
        if (!accountManager.addAccountExplicitly(account, null, null)) {
            return null;
        }
        Log.d("LumiAuth", "Account created for username: " + username);

        return LumiAccount.create(context, account, username, accessToken, ghostToken, isInstant);
    }

    /**
     * @param accounts An array of Accounts
     * @return Whether there is a Lumi account present in the array of Accounts
     */
    public static boolean containsLumiAccount(Account[] accounts) {
        for (Account account : accounts) {
            if (account.type.equals(ACCOUNT_TYPE)) {
                return true;
            }
        }
        return false;
    }

    public static AccountManagerFuture<Boolean> deleteAccount(Context context, AccountManagerCallback<Boolean> callback) {
        AccountManagerFuture<Boolean> res = AccountManager.get(context)
                .removeAccount(getValidAccount(context).getAccount(), callback, null);

        Log.i("LumiAuth", "Account deleted.");

        return res;
    }

    public static final String ACCOUNT_TYPE = "video.lumi.authentication";

    public static final String ARG_TOKEN_TYPE_TO_RETURN = "ARG_TOKEN_TYPE_TO_RETURN";
    public static final String ARG_EXISTING_USERNAME = "ARG_EXISTING_USERNAME";
}
