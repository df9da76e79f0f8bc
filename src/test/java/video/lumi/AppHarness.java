package video.lumi;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    /** The child of a list (RecyclerView, ListView...) holding a TextView that reads exactly this text. */
    protected static android.view.View rowWithText(android.view.ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row of the list shows \"" + text + "\"");
    }

    private static boolean showsText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (!(view instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (showsText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Creates an IntentService and runs its onHandleIntent on a worker thread, as the system does,
     * while the main looper delivers the network answers it waits for; returns once it is done.
     */
    protected <T extends IntentService> T handleIntent(Class<T> type, Intent intent) {
        T service = Robolectric.buildIntentService(type, intent).create().get();
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        while (worker.isAlive()) AppHost.settle(50);
        if (failure[0] != null) throw new AssertionError(type.getSimpleName() + " failed", failure[0]);
        settle();
        return service;
    }

    /**
     * Lets a drawer that was asked to open slide open: it moves only while its window is drawn, and
     * the host draws nothing by itself. Returns whether it is open.
     */
    protected static boolean drawUntilDrawerOpen(Activity activity, android.support.v4.widget.DrawerLayout drawer, int gravity) {
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(gravity); i++) {
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(frame));
            AppHost.settle(20);
        }
        return drawer.isDrawerOpen(gravity);
    }
}
