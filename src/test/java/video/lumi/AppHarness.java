/*
 * Base for Robolectric app tests, giving each test a fresh API stub server and helpers to drive
 * the app against it. Most helpers end by calling AppHost.settle, which delivers pending network
 * answers before the test looks at the screen. Other helpers sign in as a seeded user, find rows
 * and buttons on screen, perform swipes and drawer slides, and run services. deliverPush and
 * handleIntent run service code and wait for it with a 30 second deadline. signIn must run before
 * any test that opens screens needing an account, and stopServer releases the server after every
 * test.
 */
package video.lumi;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import apistub.ApiServer;
import lumihost.AppHost;
import video.lumi.activity.SettingsActivity;
import video.lumi.activity.swipe.SwipeContainerActivity;
import video.lumi.api.data.Brick;
import video.lumi.auth.LumiAuth;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.swipe.StackView;
import video.lumi.swipe.SwipeableItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API replacement server, with the app's "api_url" pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Created anew before each test, so store changes made by one test never reach the next.
     */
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
        // Reads the user from the stub's store, so the username must be a seeded one; the token
        // map holds an "access_token" and a "ghost_token".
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
        // setup takes the activity through create, start and resume; requests it starts in those
        // steps are answered by the settle that follows.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.settle();
        return activity;
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** The next activity that was started, or null. */
    protected Intent nextStarted() {
        // Each call takes one entry off the queue of started activities, so calls in a row walk
        // through the starts in order, and null means none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    protected void settle() {
        AppHost.settle();
    }

    /** The child of a list (RecyclerView, ListView...) holding a TextView that reads exactly this text. */
    protected static View rowWithText(ViewGroup list, String text) {
        // Looks only at direct children, each of which may hold the text at any depth.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row of the list shows \"" + text + "\"");
    }

    /** The innermost row of any list on screen holding a TextView that reads exactly this text. */
    protected static View rowWithText(Activity activity, String text) {
        // Searches the whole window, so rows of any list on screen count.
        View row = rowIn(activity.getWindow().getDecorView(), text);
        if (row == null) throw new AssertionError("no row shows \"" + text + "\" in " + AppHost.visibleTexts(activity));
        return row;
    }

    private static View rowIn(View view, String text) {
        // A hidden or gone view, and everything inside it, can never be the row found.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched before the view itself, so a row of a nested list is
                // returned ahead of the outer row that contains it.
                View row = rowIn(group.getChildAt(i), text);
                if (row != null) return row;
            }
        }
        // A row is any view whose direct parent is a RecyclerView or an AdapterView.
        boolean inList = view.getParent() instanceof RecyclerView || view.getParent() instanceof AdapterView;
        return inList && showsText(view, text) ? view : null;
    }

    private static boolean showsText(View view, String text) {
        // contentEquals compares the characters of the shown text exactly, so "Alice" does not
        // match a view that shows "Alice Archer".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (showsText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The list's row at this adapter position, scrolled into view. */
    protected static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The 100 ms settle lets the list lay out the scrolled-to row; if the row is still not
        // laid out, findViewHolderForAdapterPosition returns null and this throws.
        AppHost.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The position of the story with this title. */
    protected static int positionOf(List<Brick> bricks, String title) {
        // Returns the first story with that title, so with duplicate titles the earlier position
        // wins.
        for (int i = 0; i < bricks.size(); i++) if (title.equals(bricks.get(i).getTitle())) return i;
        throw new AssertionError("no story " + title);
    }

    /** The text a TextView of the activity shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The toolbar's navigation (burger or up) button. */
    protected static ImageButton navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Takes the first ImageButton child of the toolbar as the navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** A screen of the app's own that starts the next one through its start helper. */
    protected static Activity caller() {
        // A bare Activity whose context starts the next screen, so that start lands in the app's
        // queue of started activities.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The settings screen, scrolled down to its accounts rows. */
    protected SettingsActivity accountsOfSettings() {
        SettingsActivity settings = open(SettingsActivity.class);
        ListView list = settings.findViewById(android.R.id.list);
        // Rows of a ListView exist only once they are scrolled on screen; this scrolls half a list
        // height at a time, at most ten times, until the last row is visible.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) list.scrollListBy(list.getHeight() / 2);
        return settings;
    }

    /** Puts a mail app that takes mailto: links on the device. */
    protected void installMailApp() {
        // Only registers the component and its filter with the package manager, so a mailto SENDTO
        // intent resolves; no such app code runs.
        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, sendTo);
    }

    /** The story as the app's API hands it to a screen. */
    protected Brick fetchBrick(String id) {
        // A one-slot array, because the success lambda cannot assign to a local variable; the
        // result stays null if no answer arrives during the settle.
        Brick[] brick = new Brick[1];
        // An error answer throws from its callback while settle runs, so the test fails rather
        // than getting null.
        LumiApplication.getApplicationInstance().createApi().getBrick(id, b -> brick[0] = b, error -> {
            throw new AssertionError(error);
        });
        settle();
        return brick[0];
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The id of the story on the swipe reader's top card, or null. */
    protected static String currentBrickId(SwipeContainerActivity activity) {
        Brick brick = SwipeableItem.getBrick(activity.getCurrentItem());
        return brick != null ? brick.getId() : null;
    }

    /** Drags the swipe reader's top card most of the way across the stack, as a finger does. */
    protected static void swipe(Activity activity, boolean right) {
        StackView stack = activity.findViewById(R.id.stack_view);
        // The gesture starts at the centre of the stack and moves 45% of its width, left or right.
        float x = stack.getWidth() / 2f;
        float y = stack.getHeight() / 2f;
        float dx = (right ? 0.45f : -0.45f) * stack.getWidth();
        long down = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart, each a fifth further; for a 400 px stack, dx is 180 and the
        // moves land at x+36, x+72, x+108, x+144 and x+180, and the up event at 60 ms is also at
        // x+180.
        for (int step = 1; step <= 5; step++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHost.settle();
    }

    /**
     * Delivers a GCM push as the device does: the broadcast goes to the receiver the manifest
     * declares, which starts the app's listener service; returns once the service has handled it.
     */
    @SuppressWarnings("unchecked")
    protected void deliverPush(Bundle data) throws ClassNotFoundException {
        // A receiver that requires the sender to hold this permission would otherwise never get
        // the broadcast.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(data));
        settle();
        // The receiver answers the broadcast by starting a service; that intent is resolved
        // through the manifest to find the service class to build.
        Intent push = shadowOf(app).getNextStartedService();
        String name = app.getPackageManager().resolveService(push, 0).serviceInfo.name;
        // startCommand passes flags 0 and start id 1, as a first start does.
        Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), push).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 30000;
        // Polls until the service stops itself, settling 50 ms each round so its network answers
        // keep arriving; after 30 s the test fails.
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(name + " did not finish in 30 s");
            AppHost.settle(50);
        }
    }

    /**
     * Creates an IntentService and runs its onHandleIntent on a worker thread, as the system does,
     * while the main looper delivers the network answers it waits for; returns once it is done.
     */
    protected <T extends IntentService> T handleIntent(Class<T> type, Intent intent) {
        T service = Robolectric.buildIntentService(type, intent).create().get();
        Throwable[] failure = new Throwable[1];
        // onHandleIntent blocks until network answers arrive, and those answers need the main
        // looper; running it on the test thread would wait forever, so it runs on a worker while
        // this thread keeps settling.
        Thread worker = new Thread(() -> {
            try {
                // Called through reflection because onHandleIntent is protected.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            } catch (Throwable t) {
                // The worker's exception is kept and rethrown on the test thread, where a failure
                // actually fails the test.
                failure[0] = t;
            }
        });
        worker.start();
        long end = System.currentTimeMillis() + 30000;
        while (worker.isAlive()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(type.getSimpleName() + " did not finish in 30 s");
            AppHost.settle(50);
        }
        if (failure[0] != null) throw new AssertionError(type.getSimpleName() + " failed", failure[0]);
        // Delivers whatever the service posted to the main looper on its way out.
        settle();
        return service;
    }

    /**
     * Lets a drawer that was asked to open slide open: it moves only while its window is drawn, and
     * the host draws nothing by itself. Returns whether it is open.
     */
    protected static boolean drawUntilDrawerOpen(Activity activity, android.support.v4.widget.DrawerLayout drawer, int gravity) {
        // A throwaway frame to draw into; each draw plus a 20 ms settle advances the slide, for at
        // most 50 frames, about one second of settle time.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(gravity); i++) {
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(frame));
            AppHost.settle(20);
        }
        return drawer.isDrawerOpen(gravity);
    }
}
