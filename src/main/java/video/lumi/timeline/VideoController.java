/*
 * Fetches four kinds of brick timelines (general videos, a site's, a topic's and a digest feed)
 * through the injected API and reports each outcome to registered listeners. Each public load
 * method builds the same query parameters, starts one request and wires its success and error
 * callbacks to a matching handle method. Each handle method wraps the result or error in a
 * runnable given to the base controller's notifyListeners. That runnable calls a static deliver
 * method, which picks the one Listener callback for that request kind. The controller keeps no
 * per-request state, so loads may overlap, and nothing here orders or cancels them.
 */
package video.lumi.timeline;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.api.requests.BricksRequest;
import video.lumi.utils.ControllerUtils;

/**
 * The Listener type argument ties the inherited listener notification to the eight callbacks
 * declared in Listener.
 */
public class VideoController extends ControllerUtils.Controller<VideoController.Listener> {

    /**
     * The only dependency; every load method sends its request through it, and it is fixed at
     * construction.
     */
    private final LumiApi api;

    public VideoController(LumiApi api) {
        this.api = api;
    }

    /**
     * Requests the general timeline; the outcome comes back later through handleVideosResult or
     * handleVideosError, not as a return value.
     */
    public void loadVideos() {
        api.getTimeline(buildQueryParams(),
                new Response.Listener<BricksRequest.BricksResult>() {
                    @Override
                    public void onResponse(BricksRequest.BricksResult response) {
                        handleVideosResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleVideosError(error);
                    }
                }
        );
    }

    /**
     * Unpacks only the brick array from the result; nothing else the result carries reaches
     * listeners.
     */
    private static void deliverVideos(BricksRequest.BricksResult response, Listener listener) {
        listener.onVideosLoaded(response.getBricks());
    }

    /**
     * Package-private and final, so code in this package can push a result straight into listener
     * notification without a network call; the parameter is final so the anonymous runnable can
     * capture it.
     */
    final void handleVideosResult(final BricksRequest.BricksResult response) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                // Runs once for each listener the base class notifies, and each call reads the
                // bricks again from the same captured response.
                deliverVideos(response, l);
            }
        });
    }

    private static void deliverVideosError(VolleyError error, Listener listener) {
        listener.onVideosError(error);
    }

    /**
     * Mirrors handleVideosResult for failures; the VolleyError is handed on as is, so listeners
     * can inspect it themselves.
     */
    final void handleVideosError(final VolleyError error) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverVideosError(error, l);
            }
        });
    }

    /**
     * Dereferences site before any request is made, so a null site throws NullPointerException
     * here and no listener is notified. The URL and the true flag go to getSiteTimeline together
     * with the shared paging parameters.
     */
    public void loadSiteBricks(Site site) {
        api.getSiteTimeline(site.getUrl(), true, buildQueryParams(),
                new Response.Listener<BricksRequest.BricksResult>() {
                    @Override
                    public void onResponse(BricksRequest.BricksResult response) {
                        handleSiteResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleSiteError(error);
                    }
                }
        );
    }

    /**
     * Same unpacking as deliverVideos, but routed to the site callback so listeners can tell which
     * load produced the bricks.
     */
    private static void deliverSiteBricks(BricksRequest.BricksResult response, Listener listener) {
        listener.onSiteBricksLoaded(response.getBricks());
    }

    final void handleSiteResult(final BricksRequest.BricksResult response) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverSiteBricks(response, l);
            }
        });
    }

    private static void deliverSiteError(VolleyError error, Listener listener) {
        listener.onSiteBricksError(error);
    }

    final void handleSiteError(final VolleyError error) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverSiteError(error, l);
            }
        });
    }

    /**
     * Unlike the site variant, this passes the whole Topic object to the API, so no dereference
     * happens in this method.
     */
    public void loadTopicBricks(Topic topic) {
        api.getTopicTimeline(topic, buildQueryParams(),
                new Response.Listener<BricksRequest.BricksResult>() {
                    @Override
                    public void onResponse(BricksRequest.BricksResult response) {
                        handleTopicResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleTopicError(error);
                    }
                }
        );
    }

    private static void deliverTopicBricks(BricksRequest.BricksResult response, Listener listener) {
        listener.onTopicBricksLoaded(response.getBricks());
    }

    final void handleTopicResult(final BricksRequest.BricksResult response) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverTopicBricks(response, l);
            }
        });
    }

    private static void deliverTopicError(VolleyError error, Listener listener) {
        listener.onTopicBricksError(error);
    }

    /**
     * Failure path for topic loads; it reaches only onTopicBricksError, never the general video
     * error callback.
     */
    final void handleTopicError(final VolleyError error) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverTopicError(error, l);
            }
        });
    }

    /**
     * Loads the digest through getDigest, yet results surface under the feed names, onFeedLoaded
     * or onFeedError.
     */
    public void loadFeed() {
        api.getDigest(buildQueryParams(),
                new Response.Listener<BricksRequest.BricksResult>() {
                    @Override
                    public void onResponse(BricksRequest.BricksResult response) {
                        handleFeedResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleFeedError(error);
                    }
                }
        );
    }

    private static void deliverFeed(BricksRequest.BricksResult response, Listener listener) {
        listener.onFeedLoaded(response.getBricks());
    }

    /**
     * Feed counterpart of handleVideosResult, following the same notification path.
     */
    final void handleFeedResult(final BricksRequest.BricksResult response) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverFeed(response, l);
            }
        });
    }

    private static void deliverFeedError(VolleyError error, Listener listener) {
        listener.onFeedError(error);
    }

    final void handleFeedError(final VolleyError error) {
        notifyListeners(new ControllerUtils.ListenerRunnable<Listener>() {
            @Override
            public void notifyListener(Listener l) {
                deliverFeedError(error, l);
            }
        });
    }

    // Every request asks for a page of 20 items, videos only.
    private Map<String, String> buildQueryParams() {
        // A new map per call keeps requests from sharing parameters; for example, loadFeed and
        // loadVideos each get their own two entries.
        Map<String, String> params = new HashMap<>();
        params.put("items_per_page", String.valueOf(20));
        params.put("video_only", "true");
        return params;
    }

    /**
     * Pairs one success callback with one error callback for each of the four load methods, and
     * each request reports through its own pair only.
     */
    public interface Listener {
        void onVideosLoaded(Brick[] bricks);

        void onVideosError(VolleyError error);

        void onTopicBricksLoaded(Brick[] bricks);

        void onTopicBricksError(VolleyError error);

        void onSiteBricksLoaded(Brick[] bricks);

        void onSiteBricksError(VolleyError error);

        void onFeedLoaded(Brick[] bricks);

        void onFeedError(VolleyError error);
    }

    /**
     * Gives empty bodies for all eight callbacks, so a subclass overrides only those for the loads
     * it uses and silently ignores the rest.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onVideosLoaded(Brick[] bricks) {
        }

        @Override
        public void onVideosError(VolleyError error) {
        }

        @Override
        public void onTopicBricksLoaded(Brick[] bricks) {
        }

        @Override
        public void onTopicBricksError(VolleyError error) {
        }

        @Override
        public void onSiteBricksLoaded(Brick[] bricks) {
        }

        @Override
        public void onSiteBricksError(VolleyError error) {
        }

        @Override
        public void onFeedLoaded(Brick[] bricks) {
        }

        @Override
        public void onFeedError(VolleyError error) {
        }
    }
}
