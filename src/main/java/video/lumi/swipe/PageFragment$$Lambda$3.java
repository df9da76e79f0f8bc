package video.lumi.swipe;

import com.android.volley.Response$ErrorListener;
import com.android.volley.VolleyError;

/**
 * Error listener that reports a failed Brick request to the fragment's onBrickError handler.
 */
final class PageFragment$$Lambda$3 implements Response$ErrorListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$3(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Response$ErrorListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$3(fragment);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.fragment.onBrickError(error);
    }
}
