/*
 * Bound service that hands the AccountManager the binder of a LumiAccountAuthenticator, created
 * once in onCreate and returned for every bind whatever the intent.
 */
package video.lumi.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes LumiAccountAuthenticator to the AccountManager for the account type
 * LumiAuth.ACCOUNT_TYPE.
 */
public class LumiAuthenticatorService extends Service {
    private LumiAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so onBind, which runs after it, always finds it set.
        authenticator = new LumiAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
