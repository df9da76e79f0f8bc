/*
 * Records a user's like, unlike, dismiss and undismiss of a Brick, first in the local saved or
 * dismiss sync database and then on the server through LumiApi.postBrickAction. Each action writes
 * locally before the request returns, so the list can update at once. A failed like or dismiss
 * removes the local record again and runs the caller's refresh callback so the list can redraw.
 * Successful requests notify LumiPreferences. When the application has no sync database, the
 * actions do nothing and the lookups answer false.
 */
package video.lumi.timeline;

import android.util.Log;

import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.pageaction.DismissSyncDb;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.preferences.LumiPreferences;

public class LikeSkip {

    public static void like(LumiApi lumiApi, TimelineType timelineType, Brick brick, Runnable refresh) {
        // Taken once so that the local record and the server action carry the same timestamp.
        long currentTime = System.currentTimeMillis();

        SavedSyncDb savedSyncDb = getSavedSyncDb();
        if (savedSyncDb != null) {
            // Set the item to liked in the local database
            savedSyncDb.insertSavedAsync(brick, timelineType, null, currentTime);
            // On failure the local like is removed again, so the database does not keep a like the
            // server never received.
            lumiApi.postBrickAction(brick, "like", currentTime, null, (success) -> onLikeSaved(success), (error) -> onLikeError(savedSyncDb, brick, refresh, error));
        }
    }

    static void onLikeSaved(Boolean success) {
        LumiPreferences.getInstance(LumiApplication.getContext()).notifyLiked();
    }

    private static void onLikeError(SavedSyncDb savedSyncDb, Brick brick, Runnable refresh, VolleyError error) {
        savedSyncDb.deleteSavedAsync(brick);
        refresh.run();
    }

    public static void dismiss(LumiApi lumiApi, TimelineType timelineType, Brick brick, Runnable refresh) {
        long currentTime = System.currentTimeMillis();

        DismissSyncDb dismissSyncDb = getDismissSyncDb();
        if (dismissSyncDb != null) {
            // A dismissed brick is first unliked, both locally and on the server. If the dismiss
            // then fails, only the dismiss record is rolled back and the unlike stays.
            if (isLiked(brick)) {
                unlike(lumiApi, brick);
            }
            dismissSyncDb.insertDismissAsync(brick, timelineType, null, currentTime);
            lumiApi.postBrickAction(brick, "dismiss", currentTime, null,
                    (success) -> onDismissSaved(success),
                    (error) -> onDismissError(brick, refresh, error));
        }
    }

    static void onDismissSaved(Boolean success) {
        LumiPreferences.getInstance(LumiApplication.getContext()).notifyDismissed();
    }

    static void onDismissError(Brick brick, Runnable refresh, VolleyError error) {
        // Deletes the local dismiss record and also notifies LumiPreferences of an undismiss
        // before the caller's refresh runs.
        undismiss(brick);
        refresh.run();
    }

    public static void unlike(LumiApi lumiApi, Brick brick) {
        long currentTime = System.currentTimeMillis();
        SavedSyncDb savedSyncDb = getSavedSyncDb();
        if (savedSyncDb != null) {
            // Remove the like from the local database
            savedSyncDb.deleteSavedAsync(brick);
            // Unlike has no rollback: a failed request is only logged, and the local like stays
            // deleted.
            lumiApi.postBrickAction(brick, "unlike", currentTime, null, (success) -> onUnlikeSaved(success), (error) -> logVolleyError(error));
        }
    }

    static void onUnlikeSaved(Boolean success) {
        LumiPreferences.getInstance(LumiApplication.getContext()).notifyUnliked();
    }

    static void logVolleyError(VolleyError error) {
        Log.w("LikeSkip", error);
    }

    public static void undismiss(Brick brick) {
        DismissSyncDb dismissSyncDb = getDismissSyncDb();
        if (dismissSyncDb != null) {
            dismissSyncDb.deleteDismissAsync(brick);
            LumiPreferences.getInstance(LumiApplication.getContext()).notifyUndismissed();
        }
    }

    public static boolean isLiked(Brick brick) {
        SavedSyncDb savedSyncDb = getSavedSyncDb();
        if (savedSyncDb != null) {
            return savedSyncDb.isSaved(brick);
        }

        return false;
    }

    static boolean isDismissed(Brick brick) {
        DismissSyncDb dismissSyncDb = getDismissSyncDb();
        if (dismissSyncDb != null) {
            return dismissSyncDb.isDismissed(brick);
        }

        return false;
    }

    /**
     * Returns null, after logging, when the application holds no saved-sync database; every caller
     * checks for null and then skips its work.
     */
    static SavedSyncDb getSavedSyncDb() {
        LumiApplication lumiApplication = LumiApplication.getApplicationInstance();
        SavedSyncDb savedSyncDb = lumiApplication.getSavedSyncDb();

        if (savedSyncDb == null) {
            Log.e("LikeSkip", "No account found, terminating.");
            return null;
        }
        return savedSyncDb;
    }

    /**
     * Follows the same null contract as getSavedSyncDb, for the dismiss database.
     */
    static DismissSyncDb getDismissSyncDb() {
        LumiApplication lumiApplication = LumiApplication.getApplicationInstance();
        DismissSyncDb dismissSyncDb = lumiApplication.getDismissSyncDb();

        if (dismissSyncDb == null) {
            Log.e("LikeSkip", "No account found, terminating.");
            return null;
        }
        return dismissSyncDb;
    }

}
