// Stand-in for com.google.android.youtube.player.YouTubeThumbnailLoader of the YouTube Android
// Player API (not served by any registry): loads a video's thumbnail into its
// YouTubeThumbnailView.
package com.google.android.youtube.player;

/**
 * The library's loader also has a thumbnail-loaded listener and playlist methods; only these two
 * exist here.
 */
public interface YouTubeThumbnailLoader {

    void setVideo(String videoId);

    /** After release the loader loads nothing more. */
    void release();
}
