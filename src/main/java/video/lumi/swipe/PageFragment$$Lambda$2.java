package video.lumi.swipe;

import com.android.volley.Response$Listener;

import video.lumi.api.data.Brick;

/**
 * Response listener that hands the loaded Brick to the fragment. A non-Brick response throws
 * ClassCastException.
 */
final class PageFragment$$Lambda$2 implements Response$Listener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$2(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Response$Listener create(PageFragment fragment) {
        return new PageFragment$$Lambda$2(fragment);
    }

    @Override
    public void onResponse(Object response) {
        this.fragment.onBrickResponse((Brick) response);
    }
}
