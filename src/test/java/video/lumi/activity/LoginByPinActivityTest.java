/*
 * Follows the forgot-password path. The sign-in screen's email button opens the reset request with
 * the typed address, continuing starts the PIN screen, and the PIN the test server generated signs
 * the user in. A wrong PIN shows an error with no account, and an unknown address keeps the reset
 * screen with a status message.
 */
package video.lumi.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.auth.LumiAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Forgot password: the PIN is requested from the sign-in screen and signs the user in. */
public class LoginByPinActivityTest extends AppHarness {

    @Test
    public void aPinRequestedFromTheSignInScreenSignsTheUserIn() {
        LoginByPinActivity pinScreen = requestPin("alice@example.com");
        // The PIN is read from the server's store after the request, so the test never depends on
        // how it is generated.
        String pin = server.store.pinFor("alice@example.com");
        assertNotNull(pin);

        enterPin(pinScreen, pin);

        assertTrue(pinScreen.isFinishing());
        assertEquals("alice", LumiAuth.getValidAccount(app).getUsername(app));
    }

    @Test
    public void aWrongPinShowsTheErrorAndSignsNobodyIn() {
        LoginByPinActivity pinScreen = requestPin("alice@example.com");
        // The wrong PIN is chosen to differ from the one issued: 1111 when the issued PIN is 0000,
        // otherwise 0000.
        String wrong = "0000".equals(server.store.pinFor("alice@example.com")) ? "1111" : "0000";

        enterPin(pinScreen, wrong);

        assertFalse(pinScreen.isFinishing());
        assertEquals(app.getString(R.string.login_error_pin_generic), text(pinScreen, R.id.sign_in_error_text));
        assertNull(LumiAuth.getValidAccount(app));
    }

    @Test
    public void anUnknownAddressStaysOnTheResetScreenWithAnError() {
        RequestPasswordResetActivity reset = openReset("nobody@example.com");

        reset.findViewById(R.id.contine_button).performClick();
        settle();

        // No screen is started for an unknown address, and the status text only has to be
        // non-empty, not a particular message.
        assertNull(nextStarted());
        assertTrue(text(reset, R.id.status_text).length() > 0);
        assertTrue(reset.findViewById(R.id.contine_button).isShown());
    }

    private LoginByPinActivity requestPin(String email) {
        RequestPasswordResetActivity reset = openReset(email);
        reset.findViewById(R.id.contine_button).performClick();
        settle();
        Intent next = nextStarted();
        // The started intent must name LoginByPinActivity before it is opened, and the PIN screen
        // must show the address the PIN was requested for.
        assertEquals(LoginByPinActivity.class.getName(), next.getComponent().getClassName());
        LoginByPinActivity pinScreen = open(LoginByPinActivity.class, next);
        assertTrue(text(pinScreen, R.id.login_pin_email_text).contains(email));
        return pinScreen;
    }

    private RequestPasswordResetActivity openReset(String email) {
        LoginActivity login = open(LoginActivity.class);
        ((TextView) login.findViewById(R.id.sign_in_email_input)).setText(email);
        login.findViewById(R.id.sign_in_email_button).performClick();
        RequestPasswordResetActivity reset = open(RequestPasswordResetActivity.class, nextStarted());
        // The reset screen shows the email typed on the sign-in screen in its api_key view.
        assertEquals(email, text(reset, R.id.api_key));
        return reset;
    }

    private void enterPin(LoginByPinActivity pinScreen, String pin) {
        ((TextView) pinScreen.findViewById(R.id.sign_in_pin_fld)).setText(pin);
        pinScreen.findViewById(R.id.sign_in_pin_button).performClick();
        settle();
    }
}
