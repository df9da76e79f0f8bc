/*
 * Fetches a single Brick by GET, either by its id in the path or by a shortId query parameter, and
 * parses the whole body with Brick.fromJson. The constructor is private, so requests are made only
 * through the two factories. Replies are not cached, so every call goes to the network.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.auth.AuthorisedJsonRequest;

public class BrickRequest extends AuthorisedJsonRequest<Brick> {

	private static final String noBody = null;

	private BrickRequest(Context context, String url, Response.Listener<Brick> listener, Response.ErrorListener errorListener) {
		super(context, Method.GET, url, noBody, listener, errorListener);
	}

	public static BrickRequest byId(Context context, String id, Response.Listener<Brick> listener, Response.ErrorListener errorListener) {
		// The id is concatenated into the path as given; for example, id "abc" gives /1/page/abc.
		String url = LumiApi.buildUrl("/1/page/" + id);
		return new BrickRequest(context, url, listener, errorListener);
	}

	public static BrickRequest byShortId(Context context, String shortId, Response.Listener<Brick> listener, Response.ErrorListener errorListener) {
		Map<String, String> params = new HashMap<>();
		// The short id travels as a query parameter on /1/page instead of in the path.
		params.put("shortId", shortId);
		String url = LumiApi.buildUrlWithQuery("/1/page", params);
		return new BrickRequest(context, url, listener, errorListener);
	}

	@Override
	protected Response<Brick> parseNetworkResponse(NetworkResponse response) {
		Response<Brick> result;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Passing null as the cache entry keeps Volley from storing this reply.
			result = Response.success(Brick.fromJson(new JSONObject(json), null), null);
		} catch (UnsupportedEncodingException | JSONException e) {
			// Covers an unsupported charset, a body that is not a JSON object, and any
			// JSONException thrown by Brick.fromJson.
			result = Response.error(new ParseError(e));
		}
		return result;
	}

}
