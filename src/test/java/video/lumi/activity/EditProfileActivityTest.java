/*
 * Drives the profile editor against the test server: a saved name and avatar reach the server
 * record and flow back to the profile screen as an activity result, an e-mail that belongs to
 * another user is flagged with nothing saved, and a blank name is flagged before anything is sent.
 * Each test signs a user in first, because the editor loads that user's fields, and the map signIn
 * returns is read afterwards to see what the save changed.
 */
package video.lumi.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileActivityTest extends AppHarness {

    @Test
    public void aNewNameAndAvatarAreSavedAndShownOnTheProfile() {
        Map<String, Object> alice = signIn("alice");
        ProfileActivity profile = open(ProfileActivity.class);
        profile.findViewById(R.id.profile_edit).performClick();
        // The edit button's started intent is kept so that the editor's result can later be handed
        // back against the same request the profile made.
        Intent editIntent = nextStarted();
        EditProfileActivity editor = open(EditProfileActivity.class, editIntent);
        assertEquals("alice", text(editor, R.id.edit_username));
        assertEquals("Alice Archer", text(editor, R.id.edit_name));
        assertEquals("alice@example.com", text(editor, R.id.edit_email));

        // The avatar is picked before the name is edited, so a single save carries both changes.
        pickAvatar(editor);
        ((TextView) editor.findViewById(R.id.edit_name)).setText("Alice Ames");
        editor.findViewById(R.id.save_button).performClick();
        settle();

        assertEquals("Alice Ames", alice.get("name"));
        assertTrue(alice.get("avatar") instanceof byte[]);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result is delivered to the profile by hand, and only after that does the
        // profile show the new name.
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Alice Ames", text(profile, R.id.profile_name));
    }

    @Test
    public void anEmailTakenByAnotherUserIsFlaggedAndNothingIsSaved() {
        Map<String, Object> alice = signIn("alice");
        EditProfileActivity editor = open(EditProfileActivity.class);

        ((TextView) editor.findViewById(R.id.edit_name)).setText("Alice Ames");
        ((TextView) editor.findViewById(R.id.edit_email)).setText("bob@example.com");
        editor.findViewById(R.id.save_button).performClick();
        settle();

        // A clash found by the server is reported on the email field itself, and the form stays
        // open with its save button.
        assertEquals(app.getString(R.string.error_email_taken), ((TextView) editor.findViewById(R.id.edit_email)).getError().toString());
        assertTrue(editor.findViewById(R.id.save_button).isShown());
        assertFalse(editor.isFinishing());
        // The name was changed in the same save, yet the server keeps the old one, so a refused
        // save changes nothing.
        assertEquals("Alice Archer", alice.get("name"));
    }

    @Test
    public void anEmptyNameIsFlaggedWithoutAskingTheServer() {
        Map<String, Object> alice = signIn("alice");
        EditProfileActivity editor = open(EditProfileActivity.class);

        ((TextView) editor.findViewById(R.id.edit_name)).setText(" ");
        ((TextView) editor.findViewById(R.id.edit_email)).setText("new@example.com");
        editor.findViewById(R.id.save_button).performClick();
        settle();

        assertEquals(app.getString(R.string.error_missing_name), ((TextView) editor.findViewById(R.id.edit_name)).getError().toString());
        // The email field has no error and the server still holds the old address, so the name
        // check stopped the save before any request.
        assertNull(((TextView) editor.findViewById(R.id.edit_email)).getError());
        assertEquals("alice@example.com", alice.get("email"));
    }

    /** The user taps the avatar and picks an image from the gallery. */
    private void pickAvatar(EditProfileActivity editor) {
        // Storage read permission is granted before the tap so the picker can start, and the test
        // expects a chooser that wraps an ACTION_GET_CONTENT request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.edit_avatar_layout).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A solid red 300 by 200 PNG is registered under a content URI and returned as the
        // chooser's result, which the editor then reads as the picked image.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
