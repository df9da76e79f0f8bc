/*
 * Connectivity and network-error helpers built on the application context's ConnectivityManager
 * and Volley errors. getConnectivitySummary and isConnected both read the active network, and
 * ConnectivitySummary snapshots its type, state, roaming and connected flags with readable names.
 * logVolleyError logs an error, adding the status code and decoded body when a response exists.
 * registerRetryReceiver hooks a RetryOnNetworkChangeReceiver to connectivity broadcasts so an
 * action reruns once the device is connected.
 */
package video.lumi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import video.lumi.LumiApplication;

import static android.net.ConnectivityManager.TYPE_BLUETOOTH;
import static android.net.ConnectivityManager.TYPE_DUMMY;
import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_MOBILE_DUN;
import static android.net.ConnectivityManager.TYPE_MOBILE_HIPRI;
import static android.net.ConnectivityManager.TYPE_MOBILE_MMS;
import static android.net.ConnectivityManager.TYPE_MOBILE_SUPL;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.ConnectivityManager.TYPE_WIMAX;

public class NetworkUtils {

    /**
     * Uses the application-wide context, so it works without an Activity.
     */
    static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) LumiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns null rather than a summary when there is no active network, so callers must check
     * for null before reading fields.
     */
    public static NetworkUtils.ConnectivitySummary getConnectivitySummary() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info == null ? null : new ConnectivitySummary(
                info.getType(),
                info.getState(),
                info.isRoaming(),
                info.isConnected());
    }

    /**
     * False both when there is no active network and when one exists but is not connected.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void logVolleyError(String tag, String message, VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // Errors that carry no network response are logged with the error's own text only.
        if (response == null) {
            Log.e(tag, message + ": " + error.toString());
        } else {
            logErrorWithResponse(tag, message, error);
        }
    }

    public static class ConnectivitySummary {
        public final int type;
        public final boolean roaming;
        public final boolean connected;
        public final NetworkInfo.State state;

        public ConnectivitySummary(int type, NetworkInfo.State state, boolean roaming,
                                   boolean connected) {
            this.type = type;
            this.roaming = roaming;
            this.connected = connected;
            this.state = state;
        }

        /**
         * Enum name lowercased with the US locale, so CONNECTED gives "connected" whatever the
         * device language.
         */
        public String getStateName() {
            return state.name().toLowerCase(Locale.US);
        }

        /**
         * Maps the ConnectivityManager type constants to fixed names; an unlisted type such as 99
         * becomes the string "99".
         */
        public String getTypeName() {
            final String typeName;
            switch (type) {
                case TYPE_BLUETOOTH:
                    typeName = "BLUETOOTH";
                    break;
                case TYPE_DUMMY:
                    typeName = "DUMMY";
                    break;
                case TYPE_ETHERNET:
                    typeName = "ETHERNET";
                    break;
                case TYPE_MOBILE:
                    typeName = "MOBILE";
                    break;
                case TYPE_MOBILE_DUN:
                    typeName = "MOBILE_DUN";
                    break;
                case TYPE_MOBILE_HIPRI:
                    typeName = "MOBILE_HIPRI";
                    break;
                case TYPE_MOBILE_MMS:
                    typeName = "MOBILE_MMS";
                    break;
                case TYPE_MOBILE_SUPL:
                    typeName = "MOBILE_SUPL";
                    break;
                case TYPE_WIFI:
                    typeName = "WIFI";
                    break;
                case TYPE_WIMAX:
                    typeName = "WIMAX";
                    break;
                default:
                    typeName = Integer.toString(type);
            }
            return typeName;
        }
    }

    /**
     * Only called when networkResponse is set. The body is decoded with the charset named in the
     * response headers; if that charset is unsupported the failure is logged and the final line
     * carries the status code without a body.
     */
    private static void logErrorWithResponse(String tag, String message, VolleyError error) {
        int statusCode = error.networkResponse.statusCode;
        String bodyString = "";
        try {
            String charset = HttpHeaderParser.parseCharset(error.networkResponse.headers);
            bodyString = " - " + new String(error.networkResponse.data, charset);
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "Incoming header wanted unsupported encoding", e);
        }
        Log.e(tag, message + ": " + statusCode + bodyString);
    }

    public static class RetryOnNetworkChangeReceiver extends BroadcastReceiver {
        private final Runnable onChangeAction;

        public RetryOnNetworkChangeReceiver(Runnable onChangeAction) {
            this.onChangeAction = onChangeAction;
        }

        /**
         * Runs on every connectivity broadcast but acts only when the active network is connected,
         * so a lost connection is ignored and the action may run more than once as networks
         * change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isConnected()) {
                onChangeAction.run();
            }
        }
    }

    /**
     * Registers for CONNECTIVITY_ACTION and returns the receiver, which the caller needs for
     * unregisterReceiver to stop further runs.
     */
    public static RetryOnNetworkChangeReceiver registerRetryReceiver(Context context, Runnable onChangeAction) {
        RetryOnNetworkChangeReceiver receiver = new RetryOnNetworkChangeReceiver(onChangeAction);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
        return receiver;
    }
}
