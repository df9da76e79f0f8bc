package video.lumi.swipe;

import com.android.volley.Response$ErrorListener;
import com.android.volley.VolleyError;

/**
 * Error listener that sends a failure to onReactionsError, the same handler used by $$Lambda$5 and
 * $$Lambda$25.
 */
final class PageFragment$$Lambda$27 implements Response$ErrorListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$27(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Response$ErrorListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$27(fragment);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.fragment.onReactionsError(error);
    }
}
