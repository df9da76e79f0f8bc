/*
 * Queues usage events as JSON and hands them to the API in one array per batch. track encodes each
 * event and either flushes at once or starts the delayed flush on the main-thread handler. flush
 * cancels that timer and swaps the queue for an empty one. Both methods lock this object, so the
 * queue is never changed while it is being swapped.
 */
package video.lumi.usage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import video.lumi.api.LumiApi;

/**
 * Collects usage events and posts them to the API in batches: at once when BATCH_SIZE events are
 * waiting, otherwise FLUSH_DELAY_MILLIS after the first waiting event.
 */
public class RecsAnalytics {
    private static final String TAG = "RecsAnalytics";
    static final int BATCH_SIZE = 10;
    static final long FLUSH_DELAY_MILLIS = 30000L;

    private final LumiApi api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flushTask = this::flush;
    private JSONArray pending = new JSONArray();

    public RecsAnalytics(LumiApi api) {
        this.api = api;
    }

    public synchronized void track(UsageEvent event) {
        try {
            pending.put(event.toJson());
        } catch (JSONException e) {
            Log.w(TAG, "Cannot encode a usage event.", e);
            return;
        }
        if (pending.length() >= BATCH_SIZE) {
            flush();
        } else if (pending.length() == 1) {
            handler.postDelayed(flushTask, FLUSH_DELAY_MILLIS);
        }
    }

    /**
     * Posts every waiting event in one request.
     */
    private synchronized void flush() {
        handler.removeCallbacks(flushTask);
        if (pending.length() == 0) {
            return;
        }
        // The API gets the full array and new events go to a fresh one, so later tracking never
        // adds to a batch already handed over.
        JSONArray events = pending;
        pending = new JSONArray();
        Log.d(TAG, "Posting " + events.length() + " usage events.");
        api.postEvents(events);
    }
}
