// Stand-in for com.google.android.gms.gcm.GcmReceiver of the GCM client (not served by any
// registry): takes an incoming push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands
// it to this app's service for that action, the GcmListenerService subclass.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        // The push's action and data, for the service that the app declares for that action.
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).putExtras(intent);
        message.setPackage(context.getPackageName());
        // No wake lock is held while the service starts, unlike the library's GcmReceiver, a
        // WakefulBroadcastReceiver.
        if (context.startService(message) == null) {
            Log.e("GcmReceiver", "No service in this app handles " + GcmListenerService.ACTION_RECEIVE);
        }
    }
}
