/*
 * Tests the app-rate prompt shown on a later app start by an unhappy user, who is led through the
 * opinion dialog and then the feedback dialog to a mail intent addressed to the feedback address.
 * A mail app is installed first so that the mailto intent can resolve.
 */
package video.lumi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import video.lumi.timeline.VideoTimelineCarouselActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LumiAppRateListenerTest extends AppHarness {

    @Test
    public void unhappyUserIsOfferedFeedbackByMail() {
        signIn("alice");
        installMailApp();
        // The fifth start of the app asks for an opinion
        app.getSharedPreferences("fr.nicolaspomepuy.apprate", Context.MODE_PRIVATE).edit().putInt("launch_count", 5).commit();
        open(VideoTimelineCarouselActivity.class);

        // The negative button of the opinion dialog is the unhappy answer; the positive button of
        // the dialog that follows accepts sending feedback.
        AlertDialog opinion = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        opinion.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        AlertDialog feedback = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:feedback@lumi.video"), mail.getData());
        assertEquals("Lumi for Android feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body of the mail names the signed-in user.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("alice"));
    }
}
