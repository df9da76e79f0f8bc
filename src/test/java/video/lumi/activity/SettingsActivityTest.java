/*
 * Opens SettingsActivity for alice and checks that its profile preferences start from her server
 * profile and write changes back. Switching off the public switch makes her private, and picking
 * DE from the location list stores it. It also checks that the facebook row's view carries its
 * button, and rows are tapped through the preference screen's root adapter.
 */
package video.lumi.activity;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SettingsActivityTest extends AppHarness {

    @Test
    public void theProfileRowsShowTheServerProfileAndSaveChangesToIt() {
        Map<String, Object> alice = signIn("alice");

        SettingsActivity settings = open(SettingsActivity.class);
        PreferenceFragment prefs = (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
        SwitchPreference isPublic = (SwitchPreference) prefs.findPreference("profile_is_public");
        ListPreference location = (ListPreference) prefs.findPreference("user_location");
        assertTrue(isPublic.isEnabled());
        // Alice's profile is public to begin with, so the switch starts on.
        assertTrue(isPublic.isChecked());
        assertTrue(location.isEnabled());

        tap(prefs, isPublic);
        tap(prefs, location);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The DE item is clicked at the index the preference reports for that value.
        dialog.getListView().performItemClick(null, location.findIndexOfValue("DE"), 0);
        // The item click posts the dialog's dismiss to its window, which the host never attaches.
        dialog.dismiss();
        settle();

        // Tapping the checked switch turns it off, which the server stores as is_private true.
        assertEquals(true, alice.get("is_private"));
        assertEquals("DE", alice.get("location"));
        assertEquals("DE", location.getValue());

        ViewGroup list = (ViewGroup) prefs.getView();
        // The facebook row's view is built against the fragment's list to check that its layout
        // holds the button.
        View facebook = prefs.findPreference("facebook").getView(null, list);
        assertNotNull(facebook.findViewById(R.id.pref_view_facebook_button));
    }

    /** A tap on the preference's row. */
    private static void tap(PreferenceFragment prefs, Preference preference) {
        // The preference is matched by identity in the root adapter, and its position is passed to
        // onItemClick as a real tap on that row would; a preference with no row fails the test.
        PreferenceScreen screen = prefs.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
