package video.lumi.swipe;

import com.android.volley.Response$Listener;

import video.lumi.api.requests.ReactionsRequest$ReactionsData;
import video.lumi.api.requests.UsersRequest$UsersResult;

/**
 * Users response listener. It keeps the reactions data from the earlier response, so
 * PageFragment.access$7900 receives both results together.
 */
final class PageFragment$$Lambda$24 implements Response$Listener {
    private final PageFragment fragment;
    private final ReactionsRequest$ReactionsData reactionsData;

    private PageFragment$$Lambda$24(PageFragment fragment, ReactionsRequest$ReactionsData reactionsData) {
        this.fragment = fragment;
        this.reactionsData = reactionsData;
    }

    public static Response$Listener create(PageFragment fragment, ReactionsRequest$ReactionsData reactionsData) {
        return new PageFragment$$Lambda$24(fragment, reactionsData);
    }

    @Override
    public void onResponse(Object response) {
        // The response must be a UsersRequest$UsersResult.
        PageFragment.access$7900(this.fragment, this.reactionsData, (UsersRequest$UsersResult) response);
    }
}
