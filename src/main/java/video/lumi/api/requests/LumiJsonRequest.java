package video.lumi.api.requests;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonRequest;

import video.lumi.api.LumiRetryPolicy;

/**
 * A base class for Lumi {@link JsonRequest}s that shares common features.
 */
public abstract class LumiJsonRequest<T> extends JsonRequest<T> {
    /**
     * Constructs a new {@link LumiJsonRequest} that represents a pending HTTP service request of the
     * specified {@code method}. Passes the supplied {@code responseListener} to the superclass as a
     * listener for the specific response and also passes {@code errorListener} as a listener
     * for erroneous responses.
     *
     * @param method           The HTTP method to be used
     * @param url              The URL that is the endpoint of the request
     * @param requestBody      A JSON string to be passed in the body of the request
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public LumiJsonRequest(int method, String url, String requestBody, final Listener<T> responseListener,
                           final ErrorListener errorListener) {
        // JsonRequest sends requestBody as UTF-8 with a JSON content type. A null body sends
        // nothing.
        super(method, url, requestBody, responseListener, errorListener);

        // Set after super() so it replaces the default policy that Volley's Request installs. A
        // later setRetryPolicy call in a subclass would replace this one in turn.
        setRetryPolicy(new LumiRetryPolicy());
    }

}
