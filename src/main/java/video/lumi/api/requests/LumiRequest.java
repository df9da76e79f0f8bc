package video.lumi.api.requests;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;

import video.lumi.api.LumiRetryPolicy;

/**
 * A base class for Lumi {@link Request}s that shares common features.
 */
public abstract class LumiRequest<T> extends Request<T> {
    /**
     * Constructs a new {@link LumiRequest} that represents a pending HTTP service request of the
     * specified {@code method}. Passes the {@code errorListener} to the superclass to handle
     * known erroneous responses.
     *
     * @param method        The HTTP method to be used
     * @param url           The URL that is the endpoint of the request
     * @param errorListener An error listener for erroneous responses
     */
    public LumiRequest(int method, String url, ErrorListener errorListener) {
        super(method, url, errorListener);

        // Replaces Volley's default retry policy. A plain Request builds its body from getParams,
        // form-encoded, unless a subclass overrides getBody.
        setRetryPolicy(new LumiRetryPolicy());
    }

}
