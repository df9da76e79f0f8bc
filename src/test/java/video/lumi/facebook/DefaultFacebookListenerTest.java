/*
 * Feeds a granted Facebook login result into the settings screen's onActivityResult and checks
 * what the listener does with the token. The result is built by reflection from the SDK's nested
 * LoginClient types. On success the token is written to alice's record in the stub store and to
 * LumiPreferences. When the server refuses the update, neither holds the token, the SDK's current
 * token is cleared and the connect_failed toast appears.
 */
package video.lumi.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import video.lumi.AppHarness;
import video.lumi.BaseFacebookListener;
import video.lumi.R;
import video.lumi.activity.SettingsActivity;
import video.lumi.preferences.LumiPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DefaultFacebookListenerTest extends AppHarness {

    @Before
    public void noFacebookSession() {
        // The SDK's session outlives a test: start without one, so that the token trackers of
        // screens left open by earlier tests see no token change to act on
        AccessToken.setCurrentAccessToken(null);
        settle();
    }

    @Test
    public void facebookLoginResultAttachesTheTokenToTheAccount() throws Exception {
        signIn("alice");
        SettingsActivity settings = accountsOfSettings();

        // The SDK's login request code makes its callback manager route this result to the login
        // handling.
        shadowOf(settings).callOnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_OK, loginResult(token("fb-token-1")));
        settle();

        assertEquals("fb-token-1", server.store.userWhere("username", "alice").get("facebook"));
        assertEquals("fb-token-1", LumiPreferences.getInstance(app).getFacebookToken());
    }

    @Test
    public void refusedTokenEndsTheFacebookSession() throws Exception {
        signIn("alice");
        // Only the profile update POST fails, after sign-in has already finished.
        server.refuseNext("POST", "/1/user/me", 500);
        SettingsActivity settings = accountsOfSettings();

        shadowOf(settings).callOnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_OK, loginResult(token("fb-token-1")));
        settle();

        assertNull(server.store.userWhere("username", "alice").get("facebook"));
        assertNull(LumiPreferences.getInstance(app).getFacebookToken());
        // A refused token also clears the SDK's current token, so no session stays behind for
        // later tests.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(app.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
    }

    private static AccessToken token(String value) {
        // A token for the configured app id and a fixed user id, holding the listener's read
        // permissions; the five remaining constructor arguments are null.
        return new AccessToken(value, FacebookSdk.getApplicationId(), "10001",
                Arrays.asList(BaseFacebookListener.readPermissions), null, null, null, null, null);
    }

    /** The result the SDK's login screen hands back for a granted login. */
    private static Intent loginResult(AccessToken token) throws ClassNotFoundException {
        // The nested Request and Result classes are looked up by name, and their constructor and
        // factory are reached through reflection.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        // The argument types and order must match the SDK's constructor exactly; any other
        // signature makes callConstructor fail.
        Object loginRequest = ReflectionHelpers.callConstructor(request,
                ClassParameter.from(LoginBehavior.class, LoginBehavior.NATIVE_WITH_FALLBACK),
                ClassParameter.from(Set.class, new HashSet<>(Arrays.asList(BaseFacebookListener.readPermissions))),
                ClassParameter.from(DefaultAudience.class, DefaultAudience.FRIENDS),
                ClassParameter.from(String.class, "rerequest"),
                ClassParameter.from(String.class, FacebookSdk.getApplicationId()),
                ClassParameter.from(String.class, "auth-id"));
        // createTokenResult wraps the token as a success result tied to this request.
        Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(request, loginRequest), ClassParameter.from(AccessToken.class, token));
        // The result is put under the extra key the SDK's login fragment uses for its answer, as a
        // Parcelable.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
    }
}
