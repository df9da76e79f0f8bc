// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube
// Android Player API (not served by any registry): why a player could not be set up.
package com.google.android.youtube.player;

/**
 * Only INTERNAL_ERROR exists here; the library's enum also has SUCCESS, SERVICE_MISSING and more.
 */
public enum YouTubeInitializationResult {
    /** The player view is not hosted by a YouTubeBaseActivity. */
    INTERNAL_ERROR
}
