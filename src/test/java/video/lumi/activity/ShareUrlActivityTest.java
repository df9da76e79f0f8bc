/*
 * Sends text/plain ACTION_SEND intents to the share activity as a signed-in user, then checks what
 * became of the text through the stub store and the latest toast. A URL found inside the text
 * becomes a story and alice's share of it. Sending the same URL again gives the already-exists
 * toast, and a URL with no host gives the failure toast. Text with no URL gives its own toast and
 * adds no share.
 */
package video.lumi.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A URL shared into the app from another app's share sheet. */
public class ShareUrlActivityTest extends AppHarness {

    @Test
    public void aSharedTextWithAUrlIsSubmittedAsTheUsersShare() {
        Map<String, Object> alice = signIn("alice");
        Intent send = sendText("Worth a look: https://news.example/comets-explained today");
        // Resolving the bare intent shows that the manifest routes plain-text shares to this
        // activity, before the test binds the class explicitly.
        assertEquals(ShareUrlActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        ShareUrlActivity activity = open(ShareUrlActivity.class, send.setClass(app, ShareUrlActivity.class));

        assertTrue(activity.isFinishing());
        // The stored URL is the link alone, cut out of the words around it in the shared text.
        Map<String, Object> story = server.store.storyWhere("url", "https://news.example/comets-explained");
        assertNotNull(story);
        assertNotNull(Store.actionOf(server.store.shares, Store.idOf(alice), (String) story.get("id")));
        assertEquals(app.getString(R.string.toastUrlSubmitted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUrlSharedTwiceIsReadAsAlreadyOnLumiAndAnUnusableOneAsAFailure() {
        signIn("alice");
        Intent send = sendText("https://blog.example.org/posts/quiet_streets_at_dawn").setClass(app, ShareUrlActivity.class);
        open(ShareUrlActivity.class, send);
        assertEquals(app.getString(R.string.toastUrlSubmitted), ShadowToast.getTextOfLatestToast());

        // The same intent is reused, so the identical URL is sent again while the store already
        // holds it.
        open(ShareUrlActivity.class, send);
        assertEquals(app.getString(R.string.toastUrlAlreadyExists), ShadowToast.getTextOfLatestToast());

        open(ShareUrlActivity.class, sendText("http://:8080/odd").setClass(app, ShareUrlActivity.class));
        assertEquals(app.getString(R.string.toastFailedToHandleUrl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTextWithoutAUrlIsRefused() {
        Map<String, Object> alice = signIn("alice");
        // The share count is recorded first, so the later check shows that nothing was submitted.
        int shares = server.store.shares.size();

        open(ShareUrlActivity.class, sendText("no link in here").setClass(app, ShareUrlActivity.class));

        assertEquals(app.getString(R.string.toastNoUrlInText), ShadowToast.getTextOfLatestToast());
        assertEquals(shares, server.store.shares.size());
    }

    private static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
