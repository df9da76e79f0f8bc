/*
 * Sync adapter for saved pages that, on each sync run, trims the application's saved-pages
 * database once it holds more than a fixed number of rows.
 */
package video.lumi.pageaction;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import video.lumi.LumiApplication;

public class SavedSyncAdapter extends PageActionsSyncAdapter {

  public SavedSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public static void requestSavedSync() {
    final String authority = "video.lumi.savedsync.provider";
    requestImmediateSync(authority);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    super.onPerformSync(account, extras, authority, provider, syncResult);
    // Compaction runs on the sync thread after the base method, which does nothing.
    compactDatabase();
  }

  private void compactDatabase() {
    final SavedSyncDb savedSyncDb = LumiApplication.getApplicationInstance().getSavedSyncDb();
    // The application may not have a saved-pages database; in that case the run is logged and
    // skipped.
    if (savedSyncDb == null) {
      Log.e(getLogTag(), "Database compaction has been invoked even though there's no db.");
      return;
    }
    final long size = savedSyncDb.getCount();
    final int limit = 2000;
    // The check uses <=, so exactly 2000 rows is left alone, while 2500 rows leads to
    // compact(2000).
    if (size <= limit) {
      return;
    }
    Log.d(getLogTag(), "Compacting database as it held " + size + ", which is more than the " + limit + " allowed.");
    savedSyncDb.compact(limit);
  }

  @Override
  protected String getLogTag() {
    return "SavedSyncAdapter";
  }
}
