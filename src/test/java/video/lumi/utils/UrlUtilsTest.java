/*
 * Checks, with Robolectric's real android.net.Uri, which links UrlUtils turns into a story id or
 * user name and which it rejects with null.
 */
package video.lumi.utils;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void parsesStoryAndProfileLinksOnKnownHostsOnly() {
        assertEquals("abc123", UrlUtils.extractResourceId(Uri.parse("https://www.lumi.video/p/abc123")));
        assertEquals("abc123", UrlUtils.extractResourceId(Uri.parse("lumi://story/abc123")));
        assertEquals("alice", UrlUtils.extractUserName(Uri.parse("https://lumi.do/u/alice")));
        // The host is expected to match regardless of case, and both /u/ and /user/ to lead to a
        // user name.
        assertEquals("bob", UrlUtils.extractUserName(Uri.parse("https://LUMI.NEWS/user/bob")));

        // A subdomain of a known host, an extra path segment, or a profile link read as a story
        // all give null.
        assertNull(UrlUtils.extractResourceId(Uri.parse("https://evil.lumi.video/p/abc123")));
        assertNull(UrlUtils.extractUserName(Uri.parse("https://lumi.do/u/alice/extra")));
        assertNull(UrlUtils.extractResourceId(Uri.parse("https://lumi.do/u/alice")));
    }
}
