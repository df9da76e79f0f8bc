package video.lumi.swipe;

import com.android.volley.Response$Listener;

import video.lumi.api.data.Brick;
import video.lumi.api.requests.ReactionsRequest$ReactionsData;

/**
 * Reactions response listener bound to one Brick. It passes that brick and the reactions data to
 * PageFragment.access$7600, so each result stays paired with its brick.
 */
final class PageFragment$$Lambda$4 implements Response$Listener {
    private final PageFragment fragment;
    private final Brick brick;

    private PageFragment$$Lambda$4(PageFragment fragment, Brick brick) {
        this.fragment = fragment;
        this.brick = brick;
    }

    public static Response$Listener create(PageFragment fragment, Brick brick) {
        return new PageFragment$$Lambda$4(fragment, brick);
    }

    @Override
    public void onResponse(Object response) {
        PageFragment.access$7600(this.fragment, this.brick, (ReactionsRequest$ReactionsData) response);
    }
}
