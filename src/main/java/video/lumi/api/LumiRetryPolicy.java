/*
 * Gives requests one fixed Volley DefaultRetryPolicy configuration, built from the three constants
 * below.
 */
package video.lumi.api;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy of every Lumi request: a 10 second timeout and one retry with the same
 * timeout. AuthRetryPolicy extends it to drop the stored tokens on a 401.
 */
public class LumiRetryPolicy extends DefaultRetryPolicy {

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_RETRIES = 1;
    /**
     * DefaultRetryPolicy adds timeout × multiplier before each retry, so the single retry gets
     * 10000 + 10000 = 20000 ms; there are at most two attempts.
     */
    private static final float BACKOFF_MULTIPLIER = 1f;

    public LumiRetryPolicy() {
        super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTIPLIER);
    }
}
