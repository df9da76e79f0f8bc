/*
 * Drives the invite popup against the stubbed server and a fake address book. Each test signs in,
 * installs contacts, opens the activity, and then checks the invite button's label and state, what
 * the server stored, and the result the popup finishes with. A refused suggestions request covers
 * the load-failure path.
 */
package video.lumi.findfriends;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvitePopupActivityTest extends AppHarness {

    @Test
    public void thePreselectedContactsAreInvitedAndThePopupAnswersOk() {
        signIn("alice");
        // Three contacts are added, but only two have an e-mail; the button label expected next
        // carries the count 2.
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null).add("Erin Eve", "erin@example.net", null)
                .add("Phone Only", null, "+1 555 0199");
        InvitePopupActivity popup = open(InvitePopupActivity.class);
        Button invite = popup.findViewById(R.id.inviteButton);
        assertEquals(app.getString(R.string.ff_cta_uppercase, 2), invite.getText().toString());

        invite.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The send is asynchronous, so the stored invites are read only after settling.
        settle();

        // The store records alice's invites as a list, and it should hold one entry per
        // preselected contact.
        List<?> sent = (List<?>) server.store.userWhere("username", "alice").get("invites");
        assertEquals(2, sent.size());
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
    }

    @Test
    public void deselectingAllDisablesInviteAndSkipAnswersCanceled() {
        signIn("alice");
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null);
        InvitePopupActivity popup = open(InvitePopupActivity.class);
        TextView toggle = popup.findViewById(R.id.selectDeselectToggleText);
        Button invite = popup.findViewById(R.id.inviteButton);

        // With the single contact preselected, the toggle deselects everything. That leaves a
        // count of 0, a disabled button, and the toggle offering select-all.
        toggle.performClick();
        assertFalse(invite.isEnabled());
        assertEquals(app.getString(R.string.ff_cta_uppercase, 0), invite.getText().toString());
        assertEquals(app.getString(R.string.select_all), toggle.getText().toString());

        // Skipping finishes the popup with RESULT_CANCELED, where inviting gives RESULT_OK.
        popup.findViewById(R.id.skip_text).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
    }

    @Test
    public void aFailedLoadToastsAndOffersNoInvite() {
        signIn("alice");
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null);
        // Refused before opening, so the suggestions request made while the popup loads gets the
        // 500.
        server.refuseNext("POST", "/1/user/me/suggestions", 500);
        InvitePopupActivity popup = open(InvitePopupActivity.class);

        assertEquals(app.getString(R.string.ff_loading_error), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.findViewById(R.id.inviteButton).isShown());
        // Skip still works after the failure, so the user can always leave the popup.
        assertTrue(popup.findViewById(R.id.skip_text).isEnabled());
    }
}
