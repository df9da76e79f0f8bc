/*
 * Bound service that hands the sync framework the binder of one dismiss sync adapter, held in a
 * static field that is created once under a lock.
 */
package video.lumi.pageaction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DismissSyncService extends Service {
  private static DismissSyncAdapter adapter = null;
  private static final Object adapterLock = new Object();

  public DismissSyncService() {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (adapterLock) {
      if (adapter == null) {
        adapter = new DismissSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The framework calls onCreate before onBind, so the adapter is already set here.
    return adapter.getSyncAdapterBinder();
  }
}
