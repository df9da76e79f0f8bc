/*
 * Keeps each saved page as one row keyed by page id, holding its metadata and the brick flattened
 * to a Parcel blob, in a database file named after the owner. Inserts and deletes are queued by
 * the async methods on the single executor thread and then reported to the SaveListener (inserts
 * only when the write succeeded). Reads, counting and compaction run directly on the caller's
 * thread over the same connection. closeAsync must be the last call.
 */
package video.lumi.pageaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;

/**
 * Per-owner SQLite store of saved (liked) pages. Unlike DismissSyncDb it keeps each whole brick,
 * so the saved list can be shown without the network. Async writes run on one background thread,
 * in the order they were submitted.
 */
public class SavedSyncDb {
  private static class SyncDB extends SQLiteOpenHelper {
    public SyncDB(Context context, String name) {
      // Schema version 1; onCreate builds the table only when the file is new.
      super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.d("SavedSyncDb.SyncDB", "Creating SQLite DB.");
      // The pageId primary key makes a second save of the same page collide, which insertSaved
      // settles by replacing the row.
      db.execSQL("CREATE TABLE saved (pageId TEXT PRIMARY KEY UNIQUE, "
          + "timestamp INTEGER, "
          + "timeline_type TEXT, "
          + "source TEXT, "
          + "experiment TEXT, "
          + "duration INTEGER, "
          + "dateRecommended TEXT, "
          + "brick BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  private String ownerId;
  private SQLiteDatabase database;
  private SyncDB syncDb;
  private ExecutorService executor;
  private SaveListener saveListener = null;

  public SavedSyncDb(Context context, String ownerId) {
    this.ownerId = ownerId;
    executor = Executors.newSingleThreadExecutor();
    syncDb = new SyncDB(context, "lumiSavedSyncDB-" + ownerId);
    // Opened on the constructing thread, so the file and table exist before any query or queued
    // task uses database.
    database = syncDb.getWritableDatabase();
  }

  /**
   * Waits for all queued operations, then closes the database connection.
   */
  public Future closeAsync() {
    // Tasks run in submission order, so the close follows every insert and delete queued before
    // it. shutdown then refuses new tasks, and once the executor is dropped no async method may be
    // called again.
    Future f = executor.submit(this::closeDb);
    executor.shutdown();
    executor = null;
    return f;
  }

  final void closeDb() {
    if (syncDb != null) {
      syncDb.close();
      database = null;
      syncDb = null;
    }
  }

  public String getOwnerId() {
    return ownerId;
  }

  public void setSaveListener(SaveListener listener) {
    this.saveListener = listener;
  }

  public Future<Boolean> insertSavedAsync(Brick brick, TimelineType timelineType, Integer duration, long pageshowTimestamp) {
    return executor.submit(() -> insertSaved(brick, pageshowTimestamp, timelineType, duration));
  }

  private Boolean insertSaved(Brick brick, long pageshowTimestamp, TimelineType timelineType, Integer duration) {
    ContentValues values = new ContentValues();
    values.put("pageId", brick.getId());
    values.put("timestamp", pageshowTimestamp);
    values.put("timeline_type", (timelineType != null) ? timelineType.type : null);
    values.put("source", brick.getSource());
    values.put("experiment", brick.getOrigin());
    values.put("duration", duration);
    values.put("dateRecommended", brick.getDateRecommended());
    values.put("brick", marshall(brick));
    // CONFLICT_REPLACE makes a re-save overwrite the row with the new timestamp and brick; -1
    // comes back only when no row could be written.
    long resultId = database.insertWithOnConflict("saved", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    // The requestSavedSync call comes before the result is checked, so it runs whether or not the
    // write succeeded.
    SavedSyncAdapter.requestSavedSync();

    if (resultId != -1) {
      notifyListener();
      return true;
    } else {
      Log.e("SavedSyncDb", "Error on inserting into database.");
      return false;
    }
  }

  public boolean isSaved(Brick brick) {
    // Reads on the caller's thread, so an insert still waiting in the executor queue is not seen
    // yet.
    Cursor cursor = database.query("saved", new String[] { "pageId" }, "pageId=?", new String[] { brick.getId() }, null, null, null);
    boolean found = cursor.getCount() > 0;
    cursor.close();
    return found;
  }

  final Integer deleteSaved(Brick brick) {
    int deleted = database.delete("saved", "pageId=?", new String[] { brick.getId() });
    // The listener is told even when nothing matched and deleted is 0.
    notifyListener();
    return deleted;
  }

  public Future deleteSavedAsync(Brick brick) {
    return executor.submit(() -> deleteSaved(brick));
  }

  /**
   * Saved bricks by recommendation date, newest first. With pageFrom only those recommended
   * before it are returned; a null pageSize returns all of them.
   */
  public List<Brick> loadBricks(Integer pageSize, String pageFrom) {
    // To page, pass the dateRecommended of the last brick returned as pageFrom. The column is
    // TEXT, so both the filter and the DESC order compare strings.
    String selection = pageFrom != null ? "dateRecommended<?" : null;
    String[] selectionArgs = pageFrom != null ? new String[] { pageFrom } : null;
    String limit = pageSize != null ? String.valueOf(pageSize) : null;
    Cursor cursor = database.query("saved", new String[] { "brick" }, selection, selectionArgs, null, null,
        "dateRecommended DESC", limit);
    List<Brick> bricks = new ArrayList<>(cursor.getCount());
    while (cursor.moveToNext()) {
      bricks.add(unmarshall(cursor.getBlob(0)));
    }
    cursor.close();
    return bricks;
  }

  public long getCount() {
    return DatabaseUtils.queryNumEntries(database, "saved");
  }

  /**
   * Keeps only the most recently saved entries.
   */
  public void compact(int keep) {
    // The subquery selects the keep newest rows by save timestamp, and all others are deleted.
    // Example: 50 rows with keep 30 delete the 20 oldest, and keep 0 deletes every row.
    int deleted = database.delete("saved",
        "pageId NOT IN (SELECT pageId FROM saved ORDER BY timestamp DESC LIMIT ?)",
        new String[] { String.valueOf(keep) });
    Log.d("SavedSyncDb", "Compaction removed " + deleted + " entries.");
  }

  private void notifyListener() {
    if (saveListener != null) {
      // Runs on the executor thread.
      saveListener.onSavedChanged();
    }
  }

  private static byte[] marshall(Brick brick) {
    Parcel parcel = Parcel.obtain();
    try {
      brick.writeToParcel(parcel, 0);
      // The byte array is taken out before the finally recycles the Parcel to its pool.
      return parcel.marshall();
    } finally {
      parcel.recycle();
    }
  }

  private static Brick unmarshall(byte[] bytes) {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.unmarshall(bytes, 0, bytes.length);
      // unmarshall leaves the read position at the end of the data, so it is rewound before the
      // brick is read back.
      parcel.setDataPosition(0);
      return (Brick) Brick.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }

  /**
   * Told after every change of the saved pages.
   */
  public interface SaveListener {
    void onSavedChanged();
  }
}
