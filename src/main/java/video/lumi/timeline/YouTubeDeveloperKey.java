package video.lumi.timeline;

/**
 * Static holder for the YouTube developer key.
 */
public class YouTubeDeveloperKey {
    /**
     * Passed to every YouTubeThumbnailView.initialize call made by video cards.
     */
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
}
