// Stand-in for com.google.android.youtube.player.YouTubePlayerView of the YouTube Android Player
// API (not served by any registry). There is no video service here: the view shows the video id
// and the player state as text, and the player reports loading, loaded, started and ended to the
// state change listener as the code cues and plays. Callbacks arrive later on the main thread,
// as the service's would.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private Player player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The developer key is ignored here, while the library checks it with the YouTube service
     * before it reports success.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubePlayerView view = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A host that is not a YouTubeBaseActivity gives INTERNAL_ERROR here; the
                // library's view instead throws IllegalStateException when it is constructed with
                // such a context.
                if (!(getContext() instanceof YouTubeBaseActivity)) {
                    listener.onInitializationFailure(view, YouTubeInitializationResult.INTERNAL_ERROR);
                    return;
                }
                boolean wasRestored = player != null;
                if (player == null) {
                    player = new Player();
                    ((YouTubeBaseActivity) getContext()).addPlayerView(view);
                }
                listener.onInitializationSuccess(view, player, wasRestored);
            }
        });
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        player = null;
    }

    private void show(String videoId, String state) {
        textView.setText(videoId + "\n" + state);
    }

    private class Player implements YouTubePlayer {

        private PlayerStateChangeListener listener;
        private String videoId;
        private boolean loaded;

        @Override
        public void cueVideo(final String id) {
            videoId = id;
            loaded = false;
            show(id, "loading");
            if (listener != null) {
                listener.onLoading();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id == null || id.isEmpty()) {
                        show("", "not playable");
                        if (listener != null) {
                            listener.onError(ErrorReason.NOT_PLAYABLE);
                        }
                        return;
                    }
                    loaded = true;
                    show(id, "loaded");
                    if (listener != null) {
                        listener.onLoaded(id);
                    }
                }
            });
        }

        @Override
        public void play() {
            if (!loaded) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show(videoId, "playing");
                    if (listener != null) {
                        listener.onVideoStarted();
                    }
                }
            });
            // Nothing to stream, so the video ends right after it starts
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show(videoId, "ended");
                    if (listener != null) {
                        listener.onVideoEnded();
                    }
                }
            });
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            Activity activity = (Activity) getContext();
            if (fullscreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // The default style has controls: a tap plays the cued video
            setOnClickListener(style == PlayerStyle.DEFAULT ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    play();
                }
            } : null);
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
