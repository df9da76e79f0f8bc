/*
 * Contract between the push listener and its handlers: handlesAction selects by action string,
 * then handle processes the message.
 */
package video.lumi.gcm.handler;

import android.content.Context;
import android.os.Bundle;

import video.lumi.api.LumiApi;

/**
 * Handles the push messages of one or more actions, as dispatched by LumiGcmListenerService.
 */
public interface GcmHandler {
    boolean handlesAction(String action);

    void handle(Context context, LumiApi api, Bundle data);
}
