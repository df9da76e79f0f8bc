package video.lumi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import apistub.ApiServer;
import lumihost.AppHost;
import video.lumi.auth.LumiAuth;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.ProfilePreferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API replacement server, with the app's "api_url" pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs in as a seeded user with tokens the server issued, leaving the account, profile and
     * flags as a finished login leaves them.
     */
    protected Map<String, Object> signIn(String username) {
        Map<String, Object> user = server.store.userWhere("username", username);
        Map<String, Object> tokens = server.store.issueTokens(user);
        int id = ((Number) user.get("id")).intValue();
        LumiAuth.createAccount(app, username, (String) tokens.get("access_token"), (String) tokens.get("ghost_token"), false);
        ProfilePreferences.storeProfile(app, id, username);
        LumiPreferences.getInstance(app).setLoggedIn(true);
        LumiPreferences.getInstance(app).setOnboardingCompleted(true);
        return user;
    }

    /** Opens an activity as an intent would, and waits for its network answers. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.settle();
        return activity;
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** The next activity that was started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void settle() {
        AppHost.settle();
    }
}
