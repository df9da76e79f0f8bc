// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of the GCM client (not served by
// any registry): the scope of a GCM registration token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** The InstanceID scope under which a GCM sender gets its token. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
