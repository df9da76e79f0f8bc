/*
 * On a token refresh this only starts GcmRegistrationIntentService through its start helper and
 * does nothing else here.
 */
package video.lumi.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Attaches the new token when the registration token changes.
 */
public class LumiInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        GcmRegistrationIntentService.start(this);
    }
}
