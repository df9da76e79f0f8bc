/*
 * Creates one SavedSyncAdapter per process and keeps it in a static field under a lock, so later
 * service instances reuse it. On bind it hands the sync framework that adapter's binder.
 */
package video.lumi.pageaction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the SavedSyncAdapter for the sync manager, like DismissSyncService does for dismisses.
 */
public class SavedSyncService extends Service {
  private static SavedSyncAdapter adapter = null;
  private static final Object adapterLock = new Object();

  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (adapterLock) {
      if (adapter == null) {
        adapter = new SavedSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return adapter.getSyncAdapterBinder();
  }
}
