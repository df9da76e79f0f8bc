/*
 * Keeps the Volley Response that a result was delivered in, so isFromCache can report whether
 * Volley flagged that response as intermediate.
 */
package video.lumi.api.requests;

import com.android.volley.Response;

public abstract class CacheableResult {
	private Response response;

	public void setResponse(Response response) {
		this.response = response;
	}

	public boolean isFromCache() {
		return response != null && response.intermediate;
	}
}
