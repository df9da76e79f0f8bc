/*
 * Loads a page of Bricks with an authorised GET and returns them with the next-page cursor in a
 * BricksResult, which can report a cached delivery. Callers tune freshness through
 * setSoftExpiryOffset and setExpiryDelay before the response is parsed, because
 * parseNetworkResponse reads both fields to rewrite the cache entry. Each brick is parsed on its
 * own, so one bad element is dropped instead of failing the page.
 */
package video.lumi.api.requests;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.Brick;
import video.lumi.auth.AuthorisedJsonRequest;

public class BricksRequest extends AuthorisedJsonRequest<BricksRequest.BricksResult> {

	public static class BricksResult extends CacheableResult {
		private final Brick[] bricks;
		/**
		 * Null when the server sends no further page.
		 */
		private final String nextPage;

		public BricksResult(Brick[] bricks, String nextPage) {
			this.bricks = bricks;
			this.nextPage = nextPage;
		}

		public Brick[] getBricks() {
			return bricks;
		}

		public String getNextPage() {
			return nextPage;
		}
	}

	private static final String noBody = null;
	/**
	 * 100 days in milliseconds; the default hard expiry.
	 */
	public static final long cacheDuration = TimeUnit.DAYS.toMillis(100);

	/**
	 * With the default of 0, softTtl equals the write time, so any later cache hit is
	 * soft-expired: Volley delivers the cached page and then refreshes it from the network.
	 */
	private long softExpiryOffset = 0;
	private long expiryDelay = cacheDuration;

	private boolean includeReactions = false;

	public BricksRequest(Context context, String url, boolean includeReactions, Map<String, String> query, Response.Listener<BricksResult> listener, Response.ErrorListener errorListener, boolean suppressErrors) {
		super(context, Method.GET, LumiApi.buildUrlWithQuery(url, query), noBody, suppressErrors, listener, errorListener);
		this.includeReactions = includeReactions;
	}

	public BricksRequest(Context context, String url, boolean includeReactions, Map<String, String> query, Response.Listener<BricksResult> listener, Response.ErrorListener errorListener) {
		this(context, url, includeReactions, query, listener, errorListener, false);
	}

	/**
	 * Milliseconds added to the parse time to give softTtl. It only takes effect if set before the
	 * response is parsed.
	 */
	public void setSoftExpiryOffset(long offset) {
		softExpiryOffset = offset;
	}

	/**
	 * Milliseconds added to the parse time to give ttl. After that, the cached page is not used at
	 * all.
	 */
	public void setExpiryDelay(long delay) {
		expiryDelay = delay;
	}

	@Override
	public String getCacheKey() {
		// The parent's key is handed to VolleyCacheUtils.stripQueryParameter twice, first for
		// items_per_page and then for want_more. Only the cache key is affected; the URL that is
		// sent keeps both parameters.
		String url = super.getCacheKey();
		url = VolleyCacheUtils.stripQueryParameter("items_per_page", url);
		url = VolleyCacheUtils.stripQueryParameter("want_more", url);
		return url;
	}


	@Override
	protected Response<BricksResult> parseNetworkResponse(NetworkResponse response) {
		Response<BricksResult> result;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject body = new JSONObject(json);
			JSONArray bricksArray = body.getJSONArray("bricks");
			// isNull is true both for a missing key and for an explicit JSON null, so either gives
			// null here. The same holds for experiment on the next line.
			String nextPage = body.isNull("nextPage") ? null : body.getString("nextPage");
			String experiment = body.isNull("experiment") ? null : body.getString("experiment");
			// A missing bricks array has already thrown, so the whole page fails as a ParseError.
			// Bad individual elements are handled inside parseBricks.
			Brick[] bricks = parseBricks(bricksArray, experiment);
			Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
			// A no-cache or no-store answer gives no entry and is not cached.
			if (cacheEntry != null) {
				long now = System.currentTimeMillis();
				// For example, with now = 1,000,000 and the defaults, softTtl = 1,000,000 and ttl
				// = 1,000,000 + 8,640,000,000.
				cacheEntry.softTtl = now + softExpiryOffset;
				cacheEntry.ttl = now + expiryDelay;
			}
			BricksResult res = new BricksResult(bricks, nextPage);
			result = Response.success(res, cacheEntry);
			// Volley's cache dispatcher sets the intermediate flag on this same Response object
			// after parsing. Keeping the reference lets isFromCache read that flag later.
			res.setResponse(result);
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException jsonError) {
			result = Response.error(new ParseError(jsonError));
		}
		return result;
	}

	private Brick[] parseBricks(JSONArray bricksArray, String experiment) throws JSONException {
		List<Brick> bricks = new ArrayList<>(bricksArray.length());
		for (int i = 0; i < bricksArray.length(); i++) {
			try {
				// getJSONObject throws for an element that is not an object; that is caught below.
				// A null from Brick.parse is skipped silently.
				Brick brick = Brick.parse(bricksArray.getJSONObject(i), experiment, includeReactions);
				if (brick != null) {
                    bricks.add(brick);
                }
			} catch (JSONException e) {
				// The raw element is logged and skipped, so the returned array can be shorter than
				// the JSON array.
				Log.d("BricksRequest", "Invalid JSON:" + bricksArray.opt(i), e);
			}
		}
		return bricks.toArray(new Brick[bricks.size()]);
	}

}
