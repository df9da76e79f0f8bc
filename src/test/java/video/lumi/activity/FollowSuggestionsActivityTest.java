/*
 * Exercises the follow-suggestions screen as the follow-friends card opens it for carol: popular
 * people load first, a contacts permission request follows after a delay, and granting it adds a
 * contacts section matched by e-mail. The checked rows are then followed on the server, and a
 * failed suggestions load leaves only skipping until contacts are allowed. The device address book
 * is a content provider set up before the screen opens, and row order is read from the list's
 * attached views.
 */
package video.lumi.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.findfriends.DeviceContacts;
import video.lumi.preferences.LumiPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FollowSuggestionsActivityTest extends AppHarness {

    @Test
    public void allowingContactsSuggestsThemAndTheCheckedPeopleAreFollowed() {
        server.forbidCaching = true;  // answers that may not be cached are still shown
        // The device's address book: Bobby (bob's e-mail address) and Dan (no user).
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY)
                .add("Bobby", "bob@example.com", null).add("Dan", "dan@example.com", null);
        FollowSuggestionsActivity screen = openFromCard();
        assertEquals(Arrays.asList("Popular on Lumi", "Alice Archer", "Bob Baker"), rowTitles(screen));

        // Three seconds later the screen asks for the contacts, and the user allows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        settle();
        // The request is only recorded; the grant and the direct onRequestPermissionsResult call
        // supply the user's answer.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        assertTrue(LumiPreferences.getInstance(app).isContactUploadAllowed());
        // Bobby's e-mail matches bob, so Bob Baker moves under the contacts header ahead of the
        // popular section, while Dan matches no user and appears nowhere.
        assertEquals(Arrays.asList("From your contacts", "Bob Baker", "Popular on Lumi", "Alice Archer"), rowTitles(screen));
        // Both people start checked: tapping Alice's select unchecks her and leaves only Bob, so
        // the button reads Follow 1 and only id 2 is followed.
        rowWithText(screen.findViewById(R.id.recycler_view), "Alice Archer").findViewById(R.id.select).performClick();
        Button follow = screen.findViewById(R.id.follow_all_button);
        assertEquals("Follow 1", follow.getText().toString());

        follow.performClick();
        settle();

        assertEquals(Arrays.<Object>asList(2L), server.store.userWhere("username", "carol").get("follows"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void whenSuggestionsFailOnlySkipIsLeftUntilAllowingContactsLoadsThem() {
        // The first suggestions request is refused with a 500, which leaves the list empty, so the
        // error message shows and the follow button hides.
        server.refuseNext("POST", "/1/user/me/suggestions", 500);
        FollowSuggestionsActivity screen = openFromCard();

        assertEquals(app.getString(R.string.view_suggestions_error), ((TextView) screen.findViewById(R.id.empty_message)).getText().toString());
        assertFalse(screen.findViewById(R.id.follow_all_button).isShown());

        // With contacts installed, granting the permission loads suggestions again, which clears
        // the error and brings back the follow button.
        DeviceContacts.install(app);
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertFalse(screen.findViewById(R.id.empty_message).isShown());
        assertTrue(screen.findViewById(R.id.follow_all_button).isShown());

        // Skip finishes with RESULT_CANCELED, unlike following, which returns RESULT_OK.
        screen.findViewById(R.id.skip_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** The follow-friends card starts this screen for carol, who follows nobody yet. */
    private FollowSuggestionsActivity openFromCard() {
        signIn("carol");
        FollowSuggestionsActivity.start(caller(), 1);
        return open(FollowSuggestionsActivity.class, nextStarted());
    }

    /** Each row's first text: section headers and people's names. */
    private static List<String> rowTitles(FollowSuggestionsActivity screen) {
        // Only rows the RecyclerView has laid out as children are read, so rows scrolled out of
        // view are missing, and a row with no visible text adds null.
        List<String> titles = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) titles.add(firstText(list.getChildAt(i)));
        return titles;
    }

    /**
     * Searches depth-first for the first visible, non-empty text. Buttons are skipped even though
     * they are TextViews, so select and follow labels never count, and an invisible or gone view
     * hides its whole subtree.
     */
    private static String firstText(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
