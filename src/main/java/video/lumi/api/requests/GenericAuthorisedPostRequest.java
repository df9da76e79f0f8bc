/*
 * Sends a JSON body by authorised POST and reports true once any response reaches parsing, without
 * reading the response body. Parsing also invalidates cached data through VolleyCacheUtils.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import video.lumi.api.VolleyCacheUtils;
import video.lumi.auth.AuthorisedJsonRequest;

public class GenericAuthorisedPostRequest extends AuthorisedJsonRequest<Boolean> {

	public GenericAuthorisedPostRequest(Context context, String url, JSONObject body, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		// The body is serialised here, so changes to the JSONObject after construction are not
		// sent.
		super(context, Method.POST, url, body.toString(), listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		VolleyCacheUtils.invalidateRequest(this);
		// setShouldCache(false) keeps Volley from storing this entry, even though the headers are
		// parsed into one.
		return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
	}

}
