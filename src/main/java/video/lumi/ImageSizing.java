package video.lumi;

import android.util.DisplayMetrics;

/**
 * Provides information about image width and height regarding Bricks.
 */
public class ImageSizing {
    /**
     * Estimates the width a brick image would take in the view, in pixels.
     *
     * @param displayMetrics - a DisplayMetrics of the screen, properly oriented.
     * @param screenWidthPercentage - typically from 0 to 1, to determine a percentage of the screen width taken by an image.
     * @return estimated width of an image in pixels.
     */
    public static int getImageWidth(DisplayMetrics displayMetrics, float screenWidthPercentage) {
        // The cast truncates. Example: 1080 px × 0.5 = 540, which snaps to 400.
        return snapToBucket((int) (displayMetrics.widthPixels * screenWidthPercentage));
    }

    /**
     * Snap an image width to a preset bucket.
     */
    public static int snapToBucket(int width) {
        // Anything under 400, including zero or negative, gives 150. The result is always 150, 400
        // or 800.
        if (width >= 800) {
            return 800;
        } else if (width >= 400) {
            return 400;
        } else {
            return 150;
        }
    }

    /**
     * Computes the image height for a given width.
     *
     * @return the image height for a given width.
     */
    public static int getHeightForWidth(int width) {
        // Example: 400 gives 280, and 800 gives 560.
        float magicRatio = 0.7f;
        return (int) (width * magicRatio);
    }

    /**
     * Returns the URL appended with width and height parameters
     * corresponding to a preset size bucket.
     *
     * @param uri - the image URL.
     * @param displayMetrics - screen properties to determine actual width.
     * @param screenWidthPercentage taken by the image.
     * @return the URL with the size parameters appended.
     */
    public static String appendSizeParams(String uri, DisplayMetrics displayMetrics, float screenWidthPercentage) {
        int width = getImageWidth(displayMetrics, screenWidthPercentage);
        // Appends with "&", so uri must already have a query string. Example: width 800 adds
        // "&width=800&height=560".
        return uri + "&width=" + width + "&height=" + getHeightForWidth(width);
    }
}
