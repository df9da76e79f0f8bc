/*
 * Drives LoginActivity against the test server. A sign-in begun from the account authenticator
 * creates the account and stores the profile id. One begun from the profile editor replaces the
 * signed-in account, and a wrong password keeps the form open with no account.
 */
package video.lumi.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.auth.LumiAccount;
import video.lumi.auth.LumiAccountAuthenticator;
import video.lumi.auth.LumiAuth;
import video.lumi.preferences.ProfilePreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppHarness {

    @Test
    public void signingInFromTheAuthenticatorCreatesTheAccount() {
        // The authenticator's addAccount bundle carries the login intent under KEY_INTENT, which
        // is opened as if the account system had launched it.
        Intent intent = new LumiAccountAuthenticator(app).addAccount(null, LumiAuth.ACCOUNT_TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        LoginActivity login = open(LoginActivity.class, intent);

        signIn(login, "alice@example.com", "alice-pass");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        LumiAccount account = LumiAuth.getValidAccount(app);
        assertEquals("alice", account.getUsername(app));
        // The account's token must map to alice on the server, so the stored token is one the
        // server issued to her.
        assertEquals(server.store.userWhere("username", "alice"), server.store.userForToken(account.getAuthToken(app)));
        // Alice's id on the test server is 1.
        assertEquals(1, ProfilePreferences.getInstance(app).getId());
    }

    @Test
    public void signingInFromTheProfileEditorReplacesTheAccount() {
        signIn("bob");
        EditProfileActivity editor = open(EditProfileActivity.class);
        ((TextView) editor.findViewById(R.id.edit_email)).setText("alice@example.com");
        // The alternate avatar link starts sign-in with the edited email, so the login form
        // arrives prefilled with alice's address.
        editor.findViewById(R.id.alternate_avatar_link).performClick();
        LoginActivity login = open(LoginActivity.class, nextStarted());
        assertEquals("alice@example.com", text(login, R.id.sign_in_email_input));

        signIn(login, null, "alice-pass");

        assertTrue(login.isFinishing());
        assertEquals("alice", LumiAuth.getValidAccount(app).getUsername(app));
        // A single account afterwards shows that bob's account was replaced, not kept beside
        // alice's.
        assertEquals(1, LumiAuth.getAccounts(app).length);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndKeepsTheFormOpen() {
        LoginActivity login = open(LoginActivity.class);

        signIn(login, "alice@example.com", "wrong");

        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.login_error_generic), text(login, R.id.sign_in_error_text));
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        assertNull(LumiAuth.getValidAccount(app));
    }

    private void signIn(LoginActivity login, String email, String password) {
        // A null email leaves whatever the form was opened with, as in the editor case.
        if (email != null) ((TextView) login.findViewById(R.id.sign_in_email_input)).setText(email);
        ((TextView) login.findViewById(R.id.sign_in_password_input)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
    }
}
