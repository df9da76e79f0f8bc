/*
 * Plays one YouTube video full screen. start puts the video id in the intent, onCreate reads it
 * back and initializes the player view with this activity as the listener. On success the player
 * is set to full screen, the video is cued and playback starts once it has loaded; playback errors
 * are only logged. If initialization fails, a short toast is shown and nothing plays.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import video.lumi.R;

public class VideoPlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final String EXTRA_VIDEO_ID = "video_id";
    /**
     * Read from the intent in onCreate and used only once the player callback arrives.
     */
    private String videoId;
    private YouTubePlayerView playerView;
    /**
     * Set in onInitializationSuccess and read by the state listener's onLoaded, which can only run
     * after that assignment.
     */
    YouTubePlayer youTubePlayer;

    public static void start(Activity activity, String videoId) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        activity.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        playerView = findViewById(R.id.player_view);
        // Initialization is asynchronous; the result comes back through one of the two callbacks
        // below.
        playerView.initialize(YouTubeDeveloperKey.DEVELOPER_KEY, this);
    }

    @Override public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;
        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        youTubePlayer.setFullscreen(true);
        // cueVideo loads the video without playing it, so onLoaded below starts playback
        // explicitly.
        youTubePlayer.cueVideo(videoId);
        youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override public void onLoading() {
            }

            @Override public void onLoaded(String s) {
                youTubePlayer.play();
            }

            @Override public void onAdStarted() {
            }

            @Override public void onVideoStarted() {
            }

            @Override public void onVideoEnded() {
            }

            // Errors only go to the log; the activity stays open with nothing playing.
            @Override public void onError(YouTubePlayer.ErrorReason playerStateChangeReason) {
                Log.w("VideoPlayerActivity", "Failed to load a video with reason: " + playerStateChangeReason);
            }
        });
    }

    @Override public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        Toast.makeText(this, R.string.youtube_error, Toast.LENGTH_SHORT).show();
    }
}
