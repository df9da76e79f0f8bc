/*
 * Attaches a Twitter account to the signed-in user and reports the server's wasInvited flag. It
 * POSTs an attachTwitter action with the token pair, built by buildAttachBody, to /1/user/me. The
 * request is never cached, and a successful parse clears cached data through VolleyCacheUtils.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.auth.AuthorisedJsonRequest;

public class AttachTwitterRequest extends AuthorisedJsonRequest<Boolean> {

	public AttachTwitterRequest(Context context, String authToken, String authTokenSecret, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(context, Method.POST, LumiApi.buildUrlWithQuery("/1/user/me", null), buildAttachBody(authToken, authTokenSecret).toString(), listener, errorListener);
		setShouldCache(false);
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		boolean wasInvited;
		try {
			// A missing or non-boolean wasInvited raises JSONException, so the listener gets a
			// ParseError and the cache invalidation below is skipped.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			wasInvited = new JSONObject(jsonString).getBoolean("wasInvited");
		} catch (UnsupportedEncodingException | JSONException e) {
			return Response.error(new ParseError(e));
		}
		// Runs only after a successful parse. The null cache entry on the next line means the
		// reply itself is not stored.
		VolleyCacheUtils.invalidateRequest(this);
		return Response.success(wasInvited, null);
	}

	private static JSONObject buildAttachBody(String authToken, String authTokenSecret) {
		try {
			JSONObject result = new JSONObject();
			result.put("action", "attachTwitter");
			// With Android's org.json, putting a null value removes the key, so a null token or
			// secret leaves that field out of the body instead of sending JSON null.
			result.put("authToken", authToken);
			result.put("authTokenSecret", authTokenSecret);
			// Always sent as false; no constructor argument changes it.
			result.put("hasTwitterWritePermission", false);
			return result;
		} catch (JSONException e) {
			// Not expected: every key is a non-null literal.
			throw new RuntimeException(e);
		}
	}
}
