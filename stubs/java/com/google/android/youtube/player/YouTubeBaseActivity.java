// Stand-in for com.google.android.youtube.player.YouTubeBaseActivity of the YouTube Android
// Player API (not served by any registry): the Activity a YouTubePlayerView must live in; it
// releases the players of its views when it is destroyed.
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeBaseActivity extends Activity {

    private final List<YouTubePlayerView> playerViews = new ArrayList<>();

    void addPlayerView(YouTubePlayerView playerView) {
        playerViews.add(playerView);
    }

    /**
     * Only destroy reaches the players here; the library's activity also forwards pause, stop and
     * saved state to its player views.
     */
    @Override
    protected void onDestroy() {
        for (YouTubePlayerView playerView : playerViews) {
            playerView.release();
        }
        playerViews.clear();
        super.onDestroy();
    }
}
