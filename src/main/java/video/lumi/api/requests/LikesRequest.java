/*
 * Issues the same users request as its superclass, with the same arguments, and overrides only the
 * two cache-lifetime hooks.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LikesRequest extends UsersRequest {
    public LikesRequest(Context context, String url, Map<String,String> queryParams, final Listener<UsersResult> responseListener,final ErrorListener errorListener) {
        super(context, url, queryParams, responseListener, errorListener);
    }

    @Override
    protected long getCacheTtl() {
        // Ten minutes, that is 600,000 ms.
        return TimeUnit.MINUTES.toMillis(10);
    }

    @Override
    protected long getCacheSoftTtl() {
        // Zero here, while the hard lifetime above is ten minutes.
        return 0;
    }
}
