package video.lumi.swipe;

import video.lumi.api.data.Brick;

/**
 * Callback for code that needs to know when a Brick has loaded.
 */
public interface PageFragment$BrickLoadedListener {
    void onBrickLoaded(Brick brick);
}
