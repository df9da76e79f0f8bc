/*
 * Runs on the IntentService worker thread. It stops early when there is no valid account;
 * otherwise it fetches a GCM token from InstanceID, sends it with the API's attachGcm call and
 * waits for that call to finish.
 */
package video.lumi.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import video.lumi.LumiApplication;
import video.lumi.auth.LumiAuth;

/**
 * Gets this installation's GCM registration token and attaches it to the signed-in user.
 */
public class GcmRegistrationIntentService extends IntentService {
    private static final String TAG = "GcmRegistration";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GcmRegistrationIntentService() {
        super("GcmRegistrationIntentService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, GcmRegistrationIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LumiAuth.getValidAccount(this) == null) {
            Log.w(TAG, "No account to attach a GCM token to.");
            return;
        }
        try {
            // getToken blocks on network I/O, which is why it runs here in onHandleIntent and not
            // on the main thread.
            String token = InstanceID.getInstance(this)
                    .getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // Waiting on the returned future for at most 30 seconds keeps the service running
            // until the attach ends; a timeout or failure is only logged, with no retry.
            LumiApplication.getApplicationInstance().createApi().attachGcm(token).get(30, TimeUnit.SECONDS);
            Log.d(TAG, "GCM token attached.");
        } catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.w(TAG, "Failed to register for GCM.", e);
        }
    }
}
