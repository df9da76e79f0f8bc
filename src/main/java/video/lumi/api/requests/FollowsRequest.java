/*
 * Fetches two user lists, following and followers, from the given URL with an authorised GET and
 * returns them in one FollowsResult. The response is cached for an hour, and the Response is
 * attached to the result for isFromCache. Both arrays must be present and every entry valid, or
 * the whole result fails as a ParseError.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.data.User;
import video.lumi.auth.AuthorisedJsonRequest;

public class FollowsRequest extends AuthorisedJsonRequest<FollowsRequest.FollowsResult> {

	public static class FollowsResult extends CacheableResult {

		/**
		 * final only stops reassignment; these are the ArrayLists built in parseUsers, and their
		 * contents can still change.
		 */
		public final List<User> following;
		public final List<User> followers;

		FollowsResult(List<User> following, List<User> followers) {
			this.following = following;
			this.followers = followers;
		}
	}

	private static final String noBody = null;
	/**
	 * One hour, which is 3,600,000 ms.
	 */
	private static final long cacheDuration = TimeUnit.HOURS.toMillis(1);

	public FollowsRequest(Context context, String url, Response.Listener<FollowsResult> listener, Response.ErrorListener errorListener) {
		super(context, Method.GET, url, noBody, listener, errorListener);
	}

	@Override
	protected Response<FollowsResult> parseNetworkResponse(NetworkResponse response) {
		Response<FollowsResult> result;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject body = new JSONObject(json);
			JSONArray followingArray = body.getJSONArray("following");
			JSONArray followersArray = body.getJSONArray("followers");
			List<User> following = parseUsers(followingArray);
			List<User> followers = parseUsers(followersArray);
			Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
			// Server cache headers are overridden with a one-hour expiry from now. A no-cache or
			// no-store answer gives no entry and is not cached.
			if (cacheEntry != null) {
				cacheEntry.ttl = System.currentTimeMillis() + cacheDuration;
				// With softTtl equal to ttl, a cache hit within the hour is delivered without a
				// background refresh.
				cacheEntry.softTtl = cacheEntry.ttl;
			}
			FollowsResult res = new FollowsResult(following, followers);
			result = Response.success(res, cacheEntry);
			// Set after Response.success so that the flag Volley later sets on this Response can
			// be read through the result.
			res.setResponse(result);
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException jsonError) {
			result = Response.error(new ParseError(jsonError));
		}
		return result;
	}

	private List<User> parseUsers(JSONArray usersArray) throws JSONException {
		List<User> users = new ArrayList<>(usersArray.length());
		for (int i = 0; i < usersArray.length(); i++) {
			JSONObject userObject = usersArray.getJSONObject(i);
			// Each user needs an int id and a string name. A missing one throws, and the whole
			// result fails.
			User user = new User(userObject.getInt("id"), userObject.getString("name"));
			users.add(user);
		}
		return users;
	}
}
