/*
 * Dispatches incoming push messages by their "action" string: every handler in HANDLERS that
 * claims the action runs, all sharing one LumiApi created for that message. A message with no
 * action, or one that no handler claims, starts SyncNotificationService instead.
 */
package video.lumi.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import video.lumi.LumiApplication;
import video.lumi.SyncNotificationService;
import video.lumi.api.LumiApi;
import video.lumi.gcm.handler.GcmHandler;
import video.lumi.gcm.handler.UrlShareFailedHandler;

/**
 * Receives push messages. A message's "action" picks the handlers; a message no handler takes
 * means there are new notifications, so they are synced.
 */
public class LumiGcmListenerService extends GcmListenerService {
    private static final GcmHandler[] HANDLERS = {
            new UrlShareFailedHandler()
    };

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String action = data.getString("action");
        Log.d("LumiGcmListener", "Push from " + from + " with action " + action);

        boolean handled = false;
        if (action != null) {
            LumiApi api = LumiApplication.getApplicationInstance().createApi();
            // Every matching handler runs, not just the first, and any match at all suppresses the
            // notification sync.
            for (GcmHandler handler : HANDLERS) {
                if (handler.handlesAction(action)) {
                    handler.handle(this, api, data);
                    handled = true;
                }
            }
        }

        if (!handled) {
            startService(new Intent(this, SyncNotificationService.class));
        }
    }
}
