/*
 * Wraps an Android Account and keeps the username, the instant flag and two tokens in the
 * AccountManager under that account. The object holds only the Account, so equality, hashing and
 * parceling depend on it alone. Every getter and setter goes to the AccountManager through the
 * given context, so two instances for the same account see the same data. create writes the
 * username first, then the tokens, then the flag.
 */
package video.lumi.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class LumiAccount implements Parcelable {
    public static final Creator<LumiAccount> CREATOR = new Creator<LumiAccount>() {
        @Override
        public LumiAccount createFromParcel(Parcel source) {
            return LumiAccount.readAccount(source);
        }

        @Override
        public LumiAccount[] newArray(int size) {
            return LumiAccount.newAccountArray(size);
        }
    };
    private final Account account;

    /**
     * Package-private, so outside code gets instances from LumiAuth or from create.
     */
    LumiAccount(Account account) {
        this.account = account;
    }

    static LumiAccount create(Context context, Account account, String username, String authToken, String ghostToken, boolean isInstant) {
        LumiAccount lumiAccount = new LumiAccount(account);
        // A name that setUsername rejects throws here, before the tokens or the flag are written.
        lumiAccount.setUsername(context, username);
        lumiAccount.setAuthTokens(context, authToken, ghostToken);
        lumiAccount.setInstantFlag(context, isInstant);
        return lumiAccount;
    }

    @Override
    public String toString() {
        return "LumiAccount<" + account.toString() + ">";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LumiAccount && ((LumiAccount) o).account.equals(account);
    }

    @Override
    public int hashCode() {
        return account.hashCode();
    }

    public Account getAccount() {
        return account;
    }

    protected void setInstantFlag(Context context, boolean isInstant) {
        // User data values are strings, so the flag is stored as the text TRUE or FALSE.
        String value = isInstant ? "TRUE" : "FALSE";
        AccountManager.get(context).setUserData(account, "IS_INSTANT", value);
    }

    public String getUsername(Context context) {
        String username = AccountManager.get(context).getUserData(account, "USERNAME");
        // Falls back to the system account name when no username was stored.
        return username != null ? username : account.name;
    }

    public void setUsername(Context context, String username) {
        if (!isValidUsername(username)) {
            throw new IllegalArgumentException("Invalid username");
        }
        AccountManager.get(context).setUserData(account, "USERNAME", username);
    }

    public static boolean isValidUsername(String username) {
        // A valid name has 1 to 30 word characters (letters, digits, underscore). For example,
        // "lumi_user1" passes, "a b" fails on the space, and a 31-character name fails on length.
        // A null name throws from isEmpty.
        return !username.isEmpty() &&
                username.length() <= 30 &&
                username.matches("^\\w+$");
    }

    /**
     * Sets two categories of tokens obtained for the user: access tokens, and the "ghost"
     * tokens.
     * <p/>
     * This method replaces the stored tokens with the provided ones.
     *
     * @param accessToken The new access token
     * @param ghostToken  The new ghost token
     */
    public void setAuthTokens(Context context, String accessToken, String ghostToken) {
        AccountManager accountManager = AccountManager.get(context);
        accountManager.setAuthToken(account, "authtoken", accessToken);
        accountManager.setAuthToken(account, "ghosttoken", ghostToken);
    }

    /**
     * Invalidates the two categories of the tokens associated with this account, setting
     * them both to `null`.
     */
    public void invalidateAuthTokens(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Each token is invalidated by its current cached value. After this, peekAuthToken returns
        // null for both, and the account stops counting as valid in LumiAuth.
        accountManager.invalidateAuthToken(LumiAuth.ACCOUNT_TYPE, getAuthToken(context));
        accountManager.invalidateAuthToken(LumiAuth.ACCOUNT_TYPE, getGhostToken(context));
    }

    /**
     * @return The access token associated with this account.
     */
    public String getAuthToken(Context context) {
        // peekAuthToken reads only the cached value and never starts a login. It returns null when
        // the token is absent or invalidated.
        return AccountManager.get(context).peekAuthToken(account, "authtoken");
    }

    /**
     * @return The ghost token associated with this account.
     */
    public String getGhostToken(Context context) {
        return AccountManager.get(context).peekAuthToken(account, "ghosttoken");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Account is parcelled; the username, flag and tokens stay in the AccountManager.
        dest.writeParcelable(account, flags);
    }

    private static LumiAccount readAccount(Parcel parcel) {
        Account account = parcel.readParcelable(Account.class.getClassLoader());
        return new LumiAccount(account);
    }

    private static LumiAccount[] newAccountArray(int size) {
        return new LumiAccount[size];
    }
}
