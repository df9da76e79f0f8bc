/*
 * Sends a JSON body by authorised PUT with caching disabled. On any parsed response it invalidates
 * cached data through VolleyCacheUtils and yields true with no cache entry.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONObject;

import video.lumi.api.VolleyCacheUtils;
import video.lumi.auth.AuthorisedJsonRequest;

public class GenericPutRequest extends AuthorisedJsonRequest<Boolean> {

	public GenericPutRequest(Context context, String url, JSONObject body, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		// The body is serialised at construction, so later edits to the JSONObject are not sent.
		super(context, Method.PUT, url, body.toString(), listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		VolleyCacheUtils.invalidateRequest(this);
		return Response.success(true, null);
	}

}
