// Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player API
// (not served by any registry): the player a YouTubePlayerView hands to its OnInitializedListener,
// with the listener types the app implements.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Cues the video: onLoading, then onLoaded (or onError) on the state change listener. */
    void cueVideo(String videoId);

    /** Plays the cued video: onVideoStarted, then onVideoEnded. */
    void play();

    void setFullscreen(boolean fullscreen);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Only DEFAULT exists here; the library also has MINIMAL and CHROMELESS.
     */
    enum PlayerStyle {
        /** With controls: tapping the player plays the cued video. */
        DEFAULT
    }

    /**
     * The library has more reasons, such as NETWORK_ERROR; here NOT_PLAYABLE is the only one.
     */
    enum ErrorReason {
        /** No video id was given. */
        NOT_PLAYABLE
    }
}
