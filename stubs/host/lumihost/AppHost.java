// Stand-in for the device (stubs/host): under Robolectric, the app's host here, it starts the API
// replacement server, points the default shared preference "api_url" at it, launches an activity
// the way Android would, follows the activities it starts, and reports the screen reached.
package lumihost;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;
import video.lumi.LumiApplication;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    /** How long the host waits, with nothing started, before it takes a screen as reached. */
    private static final long QUIET_MILLIS = 3000;

    private AppHost() {
    }

    /** Requests of the app's queue that have not finished (delivered or cancelled) yet. */
    private static final AtomicInteger requestsInFlight = new AtomicInteger();
    private static RequestQueue watchedQueue;

    /** Starts the API replacement server and points the app's "api_url" preference at it. */
    public static ApiServer startServer() throws IOException {
        ApiServer server = ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", server.baseUrl()).commit();
        watchRequests();
        return server;
    }

    private static void watchRequests() {
        RequestQueue queue = LumiApplication.getApplicationInstance().getRequestQueue();
        if (queue == watchedQueue) return;
        watchedQueue = queue;
        requestsInFlight.set(0);
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requestsInFlight.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestsInFlight.decrementAndGet();
        });
    }

    /** The intent the launcher sends: the package's MAIN/LAUNCHER activity, from the manifest. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("the manifest names no launcher activity");
        return intent;
    }

    /**
     * Starts the activity the intent names, then each activity that the screen reached starts in
     * turn, until one stays on screen with nothing more started. Returns them in order: the last
     * is the screen reached.
     */
    public static List<Activity> launch(Intent intent) throws ClassNotFoundException {
        List<Activity> started = new ArrayList<>();
        started.add(start(intent));
        for (int hops = 0; hops < 20; hops++) {
            Intent next = awaitStartedActivity(QUIET_MILLIS);
            if (next == null) break;
            started.add(start(next));
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper while background work answers, until an activity is started or time is up. */
    public static Intent awaitStartedActivity(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Runs the main looper until every request of the app's queue has been answered and delivered
     * and nothing has happened for a short while (at most ten seconds).
     */
    public static void settle() {
        watchRequests();
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            idle();
            sleep(25);
            quiet = requestsInFlight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** Runs the main looper for a while so that network answers are delivered. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(50);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    private static long lastIdle;

    /**
     * Runs what is due on the main looper and moves its clock on by the real time gone since the
     * last call (at most a quarter second), so delayed work comes due as on a device.
     */
    private static void idle() {
        long now = System.currentTimeMillis();
        long step = Math.max(1, Math.min(250, now - lastIdle));
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity, its title and the texts visible on it, one per line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(activity.getClass().getName()).append('\n');
        out.append("title: ").append(activity.getTitle()).append('\n');
        for (String text : visibleTexts(activity)) out.append("text: ").append(text).append('\n');
        return out.toString();
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics mode). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
