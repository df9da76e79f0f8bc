/*
 * Clicks the login button of the Twitter row on the settings accounts screen. When the server
 * accepts the attach, the active Twitter session's token is expected both on alice's stored user
 * and in LumiPreferences, and the row swaps its login button for the logged-in view. When the POST
 * to /1/user/me is refused with 500, nothing is stored, the login button stays and the
 * connect-error toast is shown.
 */
package video.lumi.twitter;

import android.view.View;

import com.twitter.sdk.android.Twitter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.preferences.LumiPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class TwitterLoginViewTest extends AppHarness {

    @Test
    public void settingsTwitterRowConnectsTheAccount() {
        signIn("alice");
        TwitterLoginView row = accountsOfSettings().findViewById(R.id.frg_signin_screen_twitter_login);

        row.findViewById(R.id.login).performClick();
        settle();

        // The token compared is whatever the Twitter session manager holds after the click, so the
        // test does not fix its value, only that all three places agree.
        String token = Twitter.getSessionManager().getActiveSession().getAuthToken().token;
        assertEquals(token, ((Map<?, ?>) server.store.userWhere("username", "alice").get("twitter")).get("token"));
        assertEquals(token, LumiPreferences.getInstance(app).getTwitterToken().token);
        assertEquals(View.VISIBLE, row.findViewById(R.id.logged_in).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void refusedAttachKeepsTwitterDisconnected() {
        signIn("alice");
        server.refuseNext("POST", "/1/user/me", 500);
        TwitterLoginView row = accountsOfSettings().findViewById(R.id.frg_signin_screen_twitter_login);

        row.findViewById(R.id.login).performClick();
        settle();

        assertFalse(server.store.userWhere("username", "alice").containsKey("twitter"));
        assertNull(LumiPreferences.getInstance(app).getTwitterToken());
        assertEquals(View.VISIBLE, row.findViewById(R.id.login).getVisibility());
        assertEquals(app.getString(R.string.twitter_error_connect), ShadowToast.getTextOfLatestToast());
    }
}
