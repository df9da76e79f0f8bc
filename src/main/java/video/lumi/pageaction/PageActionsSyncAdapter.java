/*
 * Base sync adapter for page-action stores. Subclasses supply a log tag, and a shared static
 * helper requests an expedited manual sync for a given authority. onPerformSync does nothing here,
 * so any sync work comes from a subclass override.
 */
package video.lumi.pageaction;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.auth.LumiAccount;
import video.lumi.auth.LumiAuth;
import video.lumi.utils.NetworkUtils;

public abstract class PageActionsSyncAdapter extends AbstractThreadedSyncAdapter {
  private static final long syncDelayMillis = TimeUnit.SECONDS.toMillis(5);

  public PageActionsSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  abstract protected String getLogTag();

  static void requestImmediateSync(String authority) {
    Bundle params = new Bundle();
    // set as 'expedited' and manual so the sync runs right away.
    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

    // The request needs a valid account and network connectivity. If either is missing, the
    // request is dropped with only a log line and is not deferred.
    final LumiAccount account = LumiAuth.getValidAccount(LumiApplication.getContext());
    if (account == null) {
      Log.w("PageActionsSyncAdapter", "Lumi account was unexpectedly null, aborting.");
    } else {
      if (!NetworkUtils.isConnected()) {
        Log.i("PageActionsSyncAdapter", "Requested immediate sync for " + authority + " but there's no connectivity.");
      } else {
        ContentResolver.requestSync(account.getAccount(), authority, params);
      }
    }
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
  }
}
