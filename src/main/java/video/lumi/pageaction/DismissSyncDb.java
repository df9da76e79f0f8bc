/*
 * Keeps dismissed pages in a SQLite database with one file per owner, and asks for a dismiss sync
 * after each insert. Inserts and deletes go through a single-thread executor, so they run one at a
 * time in the order they were submitted, while isDismissed queries on the caller's thread. The
 * nested helper creates the table directly at schema version 3 and upgrades older files one step
 * at a time. closeAsync queues the close behind pending work and then clears the executor, so the
 * async methods cannot be used after it.
 */
package video.lumi.pageaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;

public class DismissSyncDb {
  private static class SyncDB extends SQLiteOpenHelper {
    public SyncDB(Context context, String name) {
      // Schema version 3 matches the table that onCreate builds, so raising this number needs a
      // matching step in onUpgrade.
      super(context, name, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.d("DismissSyncDb.SyncDB", "Creating SQLite DB.");
      db.execSQL("CREATE TABLE dismissed (pageId TEXT PRIMARY KEY UNIQUE, "
          + "timestamp INTEGER,"
          + "timeline_type TEXT, "
          + "source TEXT, "
          + "experiment TEXT, "
          + "duration INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.d("DismissSyncDb.SyncDB", "Upgrade required, from " + oldVersion + " to " + newVersion);
      // The steps are chained: setting oldVersion to 2 lets a version-1 file continue into the
      // second step, so an upgrade from 1 to 3 runs both steps.
      if (oldVersion == 1 && newVersion > 1) {
        upgradeToVersion2(db);
        oldVersion = 2;
      }
      if (oldVersion == 2 && newVersion > 2) {
        upgradeToVersion3(db);
      }
    }

    private void upgradeToVersion2(SQLiteDatabase db) {
      Log.d("DismissSyncDb.SyncDB", "Upgrading from 1 to 2.");
      db.execSQL("ALTER TABLE dismissed ADD timeline_type TEXT");
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
      Log.d("DismissSyncDb.SyncDB", "Upgrading from 2 to 3.");
      db.execSQL("ALTER TABLE dismissed ADD COLUMN source TEXT");
      db.execSQL("ALTER TABLE dismissed ADD COLUMN experiment TEXT");
      db.execSQL("ALTER TABLE dismissed ADD COLUMN duration INTEGER");
    }
  }

  /**
   * The projection used by isDismissed, where only the row count is read.
   */
  private static final String[] columns = {
    "pageId",
    "timestamp",
    "timeline_type",
    "source",
    "experiment",
    "duration"
  };

  private String ownerId;
  private SQLiteDatabase database;
  private SyncDB syncDb;
  private ExecutorService executor;
  private DismissListener dismissListener = null;

  public DismissSyncDb(Context context, String ownerId) {
    this.ownerId = ownerId;
    executor = Executors.newSingleThreadExecutor();
    // The file name comes from the owner id, and getWritableDatabase opens, creates or upgrades
    // the file on the constructing thread.
    syncDb = new SyncDB(context, getDatabaseName());
    database = syncDb.getWritableDatabase();
  }

  /**
   * Wait for all current operations to finish, then synchronously
   * closes the database connection.
   *
   * @return a {@linkplain Future} which returns null when the connection was closed.
   */
  public Future closeAsync() {
    // The close is queued before shutdown, so tasks already submitted still run first and the
    // returned future completes only after the connection is closed.
    Future f = executor.submit(this::closeDb);
    executor.shutdown();
    executor = null;
    return f;
  }

  final void closeDb() {
    // A second call does nothing, because the helper reference is cleared after the first close.
    if (syncDb != null) {
      syncDb.close();
      database = null;
      syncDb = null;
    }
  }

  public String getOwnerId() {
    return ownerId;
  }

  public static String buildDatabaseName(String ownerId) {
    // For example, owner "42" gives the file name "lumiDismissSyncDB-42".
    return "lumiDismissSyncDB-" + ownerId;
  }

  public String getDatabaseName() {
    return buildDatabaseName(ownerId);
  }

  public void setDismissListener(DismissListener listener) {
    this.dismissListener = listener;
  }

  public Future<Boolean> insertDismissAsync(Brick brick, TimelineType timelineType, Integer duration, long pageshowTimestamp) {
    return executor.submit(() -> insertDismiss(brick, pageshowTimestamp, timelineType, duration));
  }

  /**
   * Runs on the executor thread, so the listener callback also runs there, not on the thread that
   * called insertDismissAsync.
   */
  private Boolean insertDismiss(Brick brick, long pageshowTimestamp, TimelineType timelineType, Integer duration) {
    ContentValues values = new ContentValues();
    values.put("pageId", brick.getId());
    values.put("timestamp", pageshowTimestamp);
    // A null timeline type is stored as SQL NULL instead of throwing.
    values.put("timeline_type", (timelineType != null) ? timelineType.type : null);
    values.put("source", brick.getSource());
    values.put("experiment", brick.getOrigin());
    values.put("duration", duration);
    // CONFLICT_REPLACE means dismissing the same pageId again overwrites the earlier row, so each
    // page keeps only its latest timestamp and fields.
    long resultId = database.insertWithOnConflict("dismissed", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    // A sync is requested whether or not the insert succeeded.
    DismissSyncAdapter.requestDismissSync();

    // insertWithOnConflict returns -1 on failure; only a successful write notifies the listener
    // and yields true.
    if (resultId != -1) {
      if (dismissListener != null) {
        dismissListener.onDismissed(brick);
      }
      return true;
    } else {
      Log.e("DismissSyncDb", "Error on inserting into database.");
      return false;
    }
  }

  public boolean isDismissed(Brick brick) {
    // This query reads the connection directly on the calling thread instead of going through the
    // executor, and the cursor is closed before returning.
    Cursor cursor = database.query("dismissed", columns, "pageId=?", new String[] { brick.getId() }, null, null, null);
    boolean found = cursor.getCount() > 0;
    cursor.close();
    return found;
  }

  final Integer deleteDismiss(Brick brick) {
    // Returns the number of rows removed, or 0 when the page was not stored.
    return database.delete("dismissed", "pageId=?", new String[] { brick.getId() });
  }

  public Future deleteDismissAsync(Brick brick) {
    return executor.submit(() -> deleteDismiss(brick));
  }

  public interface DismissListener {
    void onDismissed(Brick brick);
  }
}
