/*
 * Downloads an avatar image with an authorised GET and decodes the bytes to a Bitmap. The raw
 * response is cached for one hour from the time of parsing, whatever expiry the server's headers
 * give.
 */
package video.lumi.api.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.concurrent.TimeUnit;

import video.lumi.auth.AuthorisedJsonRequest;

public class AvatarRequest extends AuthorisedJsonRequest<AvatarRequest.AvatarResult> {

	public static class AvatarResult {
		public final Bitmap bitmap;

		AvatarResult(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	private static final String noBody = null;
	/**
	 * Public so callers can use the same one-hour window, which is 3,600,000 ms.
	 */
	public static final long cacheDuration = TimeUnit.HOURS.toMillis(1);

	public AvatarRequest(Context context, String url, Response.Listener<AvatarResult> listener, Response.ErrorListener errorListener) {
		super(context, Method.GET, url, noBody, false, listener, errorListener);
	}

	@Override
	protected Response<AvatarResult> parseNetworkResponse(NetworkResponse response) {
		// decodeByteArray returns null for empty or undecodable data, such as a body that is not
		// an image. That case becomes a VolleyError instead of a result with a null bitmap.
		Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
		if (bitmap == null) {
			return Response.error(new VolleyError("Avatar image could not be decoded"));
		} else {
			AvatarResult result = new AvatarResult(bitmap);
			Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
			// Server cache headers are overridden: the avatar is kept for one hour from now. A
			// no-cache or no-store answer gives no entry and is not cached.
			if (cacheEntry != null) {
				cacheEntry.ttl = System.currentTimeMillis() + cacheDuration;
				// Setting softTtl equal to ttl means a cached avatar is served without a
				// background refresh until the hour passes; after that it is fetched again.
				cacheEntry.softTtl = cacheEntry.ttl;
			}
			return Response.success(result, cacheEntry);
		}
	}

}
