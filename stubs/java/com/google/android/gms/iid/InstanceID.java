// Stand-in for com.google.android.gms.iid.InstanceID of the GCM client (not served by any
// registry): getToken makes a registration token for a sender and scope the first time it is
// asked, keeps it in this app's private preferences and returns the same token afterwards.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";

    private static InstanceID instance;

    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param authorizedEntity the sender the token lets send to this app
     * @param scope            what the token is for, e.g. GoogleCloudMessaging.INSTANCE_ID_SCOPE
     * @param extras           options; the stand-in has none
     * @throws IOException if a new token could not be stored
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // extras is never read, and the token is made on the device from random bytes instead of
        // being requested from Google's servers as the library's getToken does.
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token != null) {
            return token;
        }
        // "<instance id>:<key>", the shape of a GCM registration token
        token = getId() + ":" + randomString(105);
        if (!preferences.edit().putString(key, token).commit()) {
            throw new IOException("Could not store the token");
        }
        return token;
    }

    private String getId() throws IOException {
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = randomString(8);
            if (!preferences.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("Could not store the instance id");
            }
        }
        return id;
    }

    private String randomString(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
