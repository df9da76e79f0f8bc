// Stand-in for com.google.android.gms.iid.InstanceIDListenerService of the GCM client (not served
// by any registry): a Service that calls onTokenRefresh() when it is started with the InstanceID
// action (com.google.android.gms.iid.InstanceID), which tells that the tokens must be fetched again.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the tokens this app got from InstanceID must be fetched again.
     */
    public abstract void onTokenRefresh();

    /** Only started, never bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
