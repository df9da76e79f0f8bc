/*
 * Loads bricks one page at a time through the customiser's requests and reports each outcome to
 * registered listeners. loadFirstPage must run first, because only its network result sets the
 * page cursor that loadNextPage needs. A single loading flag allows one request at a time. Every
 * response passes through onFetchSuccess or onFetchFailure, which clear that flag before handing
 * off to the page-specific handler.
 */
package video.lumi.timeline;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import video.lumi.api.requests.BricksRequest.BricksResult;
import video.lumi.fragment.bricklist.BrickListCustomiser;
import video.lumi.utils.ControllerUtils.Controller;

class TimelineController extends Controller<TimelineController.Listener> {
    private final BrickListCustomiser customiser;

    private String nextPage;
    private boolean loading;

    public TimelineController(BrickListCustomiser customiser) {
        this.customiser = customiser;
    }

    public void loadFirstPage() {
        fetchPage(buildParams(),
                this::onFirstPageResult,
                this::onFirstPageError);
    }

    final void onFirstPageResult(BricksResult result) {
        // results served from the cache are ignored
        if (!result.isFromCache()) {
            // A cache-only result leaves the cursor null, so loadNextPage keeps returning false
            // until a network result arrives.
            nextPage = result.getNextPage();
            notifyListeners(listener -> listener.onFirstPageLoaded(result));
        }
    }

    final void onFirstPageError(VolleyError err) {
        // Both error paths report fastRetry as false.
        notifyListeners(listener -> listener.onLoadFailed(err, false));
    }

    public boolean loadNextPage() {
        // Returns false with no cursor or at the end sentinel. Returns true even when fetchPage
        // drops the call because a load is already running.
        if (nextPage != null && !nextPage.equals("End-Of-Timeline")) {
            Map<String, String> params = buildParams();
            params.put("page_from", nextPage);
            fetchPage(params,
                    this::onNextPageResult,
                    this::onNextPageError);
            return true;
        }
        return false;
    }

    final void onNextPageResult(BricksResult result) {
        String nextPage = result.getNextPage();
        // The cursor becomes the end sentinel if the page held no bricks, or if an earlier cursor
        // existed but the server now returns none. For example, 20 bricks with next "p3" gives
        // "p3", while 0 bricks gives the sentinel.
        this.nextPage = (result.getBricks().length != 0) && !(this.nextPage != null && nextPage == null) ? nextPage : "End-Of-Timeline";
        notifyListeners(listener -> listener.onNextPageLoaded(result));
    }

    final void onNextPageError(VolleyError err) {
        notifyListeners(listener -> listener.onLoadFailed(err, false));
    }

    private void fetchPage(Map<String, String> params,
                           ResultCallback result,
                           ErrorCallback error) {
        // While a request is in flight, later calls are dropped and their callbacks never run.
        if (!loading) {
            loading = true;
            customiser.createRequest(params, false,
                    bricksResult -> onFetchSuccess(result, bricksResult),
                    err -> onFetchFailure(error, err));
        }
    }

    private void onFetchSuccess(ResultCallback callback,
                                BricksResult result) {
        // The flag is cleared before the callback, so the callback can start the next load.
        loading = false;
        callback.onResult(result);
    }

    private void onFetchFailure(ErrorCallback callback, VolleyError err) {
        loading = false;
        callback.onError(err);
    }

    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        // Every request asks for 20 bricks per page.
        params.put("items_per_page", String.valueOf(20));
        return params;
    }

    public interface Listener {
        void onFirstPageLoaded(BricksResult result);

        void onNextPageLoaded(BricksResult result);

        void onLoadFailed(VolleyError err, boolean fastRetry);
    }

    /**
     * No-op implementation, so a subclass overrides only the events it needs.
     */
    public static class SimpleListener implements Listener {

        @Override
        public void onFirstPageLoaded(BricksResult result) {
        }

        @Override
        public void onNextPageLoaded(BricksResult result) {
        }

        @Override
        public void onLoadFailed(VolleyError err, boolean fastRetry) {
        }
    }

    /**
     * The two callback types let fetchPage route its outcome to either the first-page or the
     * next-page handlers.
     */
    interface ResultCallback {
        void onResult(BricksResult res);
    }

    interface ErrorCallback {
        void onError(VolleyError err);
    }
}
