/*
 * Loads the digest bricks through LumiApi and passes the outcome to every listener registered with
 * the Controller base. loadDigest issues the request. On success the BricksResult is unwrapped
 * into its Brick array; on failure the VolleyError is passed through unchanged. Either way a
 * ListenerRunnable is built around the value and handed to notifyListeners. SimpleListener is a
 * no-op implementation, so callers override only the callback they need.
 */
package video.lumi.timeline;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest.BricksResult;
import video.lumi.utils.ControllerUtils.Controller;
import video.lumi.utils.ControllerUtils.ListenerRunnable;

public class DigestController
        extends Controller<DigestController.Listener> {

    public static interface Listener {
        void onBricksLoaded(Brick[] bricks);

        void onError(VolleyError error);
    }

    /**
     * Both methods do nothing by default, so an outcome a subclass does not override is silently
     * dropped.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onBricksLoaded(Brick[] bricks) {
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    private final LumiApi api;

    public DigestController(LumiApi api) {
        this.api = api;
    }

    /**
     * The first argument to getDigest is always null. Nothing guards against overlapping calls, so
     * two calls start two requests and notify listeners twice.
     */
    public void loadDigest() {
        api.getDigest(null,

                new Response.Listener<BricksResult>() {
                    @Override
                    public void onResponse(BricksResult response) {
                        onDigestLoaded(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onDigestError(error);
                    }
                }
        );
    }

    /**
     * The result is final so the anonymous runnable can capture it; the same instance reaches
     * every listener.
     */
    final void onDigestLoaded(final BricksResult result) {
        final ListenerRunnable<Listener> listenerRunnable = new ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener listener) {
                notifySuccess(result, listener);
            }
        };
        notifyListeners(listenerRunnable);
    }

    private static void notifySuccess(BricksResult result, Listener listener) {
        // getBricks is passed on as returned, with no null or empty check, so listeners must
        // handle whatever the request produced.
        listener.onBricksLoaded(result.getBricks());
    }

    /**
     * Mirrors onDigestLoaded: the same error object goes to each listener through its own
     * runnable.
     */
    final void onDigestError(final VolleyError error) {
        final ListenerRunnable<Listener> listenerRunnable = new ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener listener) {
                notifyError(error, listener);
            }
        };
        notifyListeners(listenerRunnable);
    }

    private static void notifyError(VolleyError error, Listener listener) {
        listener.onError(error);
    }
}
