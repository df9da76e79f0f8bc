/*
 * Drives the complete-profile popup in confirmation mode for an instant user made in the stub
 * server's store, fills its three fields and presses save. The first test checks the Confirm
 * label, the hidden avatar editor and the default avatar, then checks that the store's user map
 * and the signed-in account carry the new values and that the popup closes. The second checks that
 * a username clash puts an error on that field, keeps the popup open and leaves has_profile false.
 */
package video.lumi.activity;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.auth.LumiAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The complete-profile popup the swipe reader opens for an instant user. */
public class SetupProfilePopupActivityTest extends AppHarness {

    @Test
    public void anInstantUserConfirmsTheirProfile() {
        Map<String, Object> user = server.store.createInstantUser();
        // Signing in as the generated username makes the save edit this same map, so the asserts
        // below can read it directly without looking the user up again.
        signIn((String) user.get("username"));

        SetupProfilePopupActivity popup = open(SetupProfilePopupActivity.class, popupIntent());

        assertEquals(app.getString(R.string.confirm), ((Button) popup.findViewById(R.id.save_button)).getText().toString());
        assertFalse(popup.findViewById(R.id.edit_avatar_layout).isShown());
        assertNotNull(((ImageView) popup.findViewById(R.id.avatar)).getDrawable());
        fill(popup, "dora", "Dora Diaz", "dora@example.com");
        popup.findViewById(R.id.save_button).performClick();
        // Pending work runs here so the save round trip and its callback finish before the checks;
        // before that the popup is not yet finishing.
        settle();

        assertTrue(popup.isFinishing());
        assertEquals("dora", user.get("username"));
        assertEquals("Dora Diaz", user.get("name"));
        assertEquals("dora@example.com", user.get("email"));
        assertEquals(true, user.get("has_profile"));
        // The local account's username must follow the server's change as well, not only the store
        // record.
        assertEquals("dora", LumiAuth.getValidAccount(app).getUsername(app));
    }

    @Test
    public void aTakenUsernameIsFlaggedAndThePopupStays() {
        Map<String, Object> user = server.store.createInstantUser();
        signIn((String) user.get("username"));
        SetupProfilePopupActivity popup = open(SetupProfilePopupActivity.class, popupIntent());

        // The test expects "bob" to already belong to another user in the store, so this username
        // collides.
        fill(popup, "bob", "Dora Diaz", "dora@example.com");
        popup.findViewById(R.id.save_button).performClick();
        settle();

        assertEquals(app.getString(R.string.error_username_taken), ((TextView) popup.findViewById(R.id.edit_username)).getError().toString());
        assertTrue(popup.findViewById(R.id.save_button).isShown());
        assertFalse(popup.isFinishing());
        assertEquals(false, user.get("has_profile"));
    }

    private Intent popupIntent() {
        // The CONFIRMATION_MODE extra gives the Confirm label and the hidden avatar editor that
        // the first test asserts.
        return new Intent(app, SetupProfilePopupActivity.class).putExtra("CONFIRMATION_MODE", true);
    }

    private static void fill(SetupProfilePopupActivity popup, String username, String name, String email) {
        ((TextView) popup.findViewById(R.id.edit_username)).setText(username);
        ((TextView) popup.findViewById(R.id.edit_name)).setText(name);
        ((TextView) popup.findViewById(R.id.edit_email)).setText(email);
    }
}
