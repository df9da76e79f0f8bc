package video.lumi.swipe;

import com.android.volley.Response$Listener;

import video.lumi.api.requests.FollowsRequest$FollowsResult;
import video.lumi.api.requests.ReactionsRequest$ReactionsData;
import video.lumi.api.requests.UsersRequest$UsersResult;

/**
 * Follows response listener at the end of the chain. It carries the reactions data and the users
 * result from earlier responses, so PageFragment.access$8000 gets all three at once.
 */
final class PageFragment$$Lambda$26 implements Response$Listener {
    private final PageFragment fragment;
    private final ReactionsRequest$ReactionsData reactionsData;
    private final UsersRequest$UsersResult usersResult;

    private PageFragment$$Lambda$26(PageFragment fragment, ReactionsRequest$ReactionsData reactionsData, UsersRequest$UsersResult usersResult) {
        this.fragment = fragment;
        this.reactionsData = reactionsData;
        this.usersResult = usersResult;
    }

    public static Response$Listener create(PageFragment fragment, ReactionsRequest$ReactionsData reactionsData, UsersRequest$UsersResult usersResult) {
        return new PageFragment$$Lambda$26(fragment, reactionsData, usersResult);
    }

    @Override
    public void onResponse(Object response) {
        PageFragment.access$8000(this.fragment, this.reactionsData, this.usersResult, (FollowsRequest$FollowsResult) response);
    }
}
