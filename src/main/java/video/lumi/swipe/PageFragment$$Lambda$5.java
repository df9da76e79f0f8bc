package video.lumi.swipe;

import com.android.volley.Response$ErrorListener;
import com.android.volley.VolleyError;

/**
 * Error listener that sends a failed reactions request to the fragment's onReactionsError handler.
 */
final class PageFragment$$Lambda$5 implements Response$ErrorListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$5(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Response$ErrorListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$5(fragment);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.fragment.onReactionsError(error);
    }
}
