// Stand-in for com.google.android.gms.gcm.GcmListenerService of the GCM client (not served by any
// registry): a Service that takes each incoming push intent (action
// com.google.android.c2dm.intent.RECEIVE, as GcmReceiver forwards it) and calls
// onMessageReceived(from, data) with the sender and the message data, one message at a time on
// a background thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        // Other types tell of deleted or sent messages, which carry no message data
        if (messageType != null && !MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Other types are dropped here with no callback, whereas the library's
            // GcmListenerService calls onDeletedMessages, onMessageSent or onSendError for them.
            return;
        }
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        data.remove(EXTRA_MESSAGE_TYPE);
        onMessageReceived(from, data);
    }

    /**
     * Called on a background thread for each incoming message.
     *
     * @param from the sender id
     * @param data the message's key/value pairs
     */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /** Only started, never bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
