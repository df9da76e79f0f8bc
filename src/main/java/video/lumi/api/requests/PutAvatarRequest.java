package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.auth.AuthorisedJsonRequest;

/**
 * A PUT request to modify the avatar attached to our account.
 */
public class PutAvatarRequest extends AuthorisedJsonRequest<Boolean> {

    /**
     * Holds the bytes of the PNG avatar to save.
     */
    private final byte[] avatar;

    /**
     * Constructs a new {@link PutAvatarRequest} that represents a pending PUT request. Passes the
     * supplied {@code responseListener} to the superclass as a listener for the specific response
     * and also passes {@code errorListener} as a listener for erroneous responses.
     *
     * @param context          An Android Context to perform the request in
     * @param avatar           The bytes of the PNG avatar
     * @param responseListener The listener to be notified when the response is returned
     * @param errorListener    An error listener for erroneous responses
     */
    public PutAvatarRequest(Context context, byte[] avatar, final Listener<Boolean> responseListener, final ErrorListener errorListener) {
        // A null string body goes to JsonRequest, but getBody below supplies the bytes instead.
        super(context, Method.PUT, LumiApi.buildUrl("/1/user/me/avatar"), null, responseListener, errorListener);
        // The reply to the upload is not stored.
        setShouldCache(false);
        // The array is stored as passed, not copied. Changes made to it before sending change what
        // is uploaded.
        this.avatar = avatar;
    }

    /**
     * Overrides JsonRequest's JSON content type so the server reads the body as PNG.
     */
    @Override
    public String getBodyContentType() {
        return "image/png";
    }

    @Override
    public byte[] getBody() {
        return avatar;
    }

    /**
     * Invalidates the cache of this specific response and returns true.
     *
     * @param response The return value from the HTTP service
     * @return         A response containing a {@link Boolean} containing a success code or a {@link com.android.volley.VolleyError}
     */
    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Clears any entry under this request's key. The reply body is ignored, and with a null
        // cache entry nothing is stored.
        VolleyCacheUtils.invalidateRequest(this);
        return Response.success(true, null);
    }
}
