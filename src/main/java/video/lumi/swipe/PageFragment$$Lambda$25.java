package video.lumi.swipe;

import com.android.volley.Response$ErrorListener;
import com.android.volley.VolleyError;

/**
 * Error listener that routes a failed request to the fragment's shared reactions error handler.
 */
final class PageFragment$$Lambda$25 implements Response$ErrorListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$25(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Response$ErrorListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$25(fragment);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.fragment.onReactionsError(error);
    }
}
