/*
 * Loads remote images through a Volley ImageLoader backed by an in-memory bitmap cache sized from
 * the screen. loadImageInto and preloadImage both turn a URL and a width fraction into a sized URL
 * and pixel bounds through ImageSizing. The first hands these to a network image view, and the
 * second fetches only to fill the cache. loadImage fetches an unsized URL and sets the bitmap on a
 * plain ImageView.
 */
package video.lumi.fragment.bricklist;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import video.lumi.ImageSizing;
import video.lumi.volley.SnappingNetworkImageView;

public class ImageManager {

    private static final String TAG = "ImageManager";
    /**
     * Does nothing with the result; preloadImage uses it so that a fetched bitmap only lands in
     * the loader's cache.
     */
    private static final ImageLoader.ImageListener emptyListener = new ImageLoader.ImageListener() {

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // nothing
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // nothing
        }
    };

    private final DisplayMetrics displayMetrics;
    private final ImageLoader imageLoader;
    private final RequestQueue requestQueue;

    public ImageManager(RequestQueue requestQueue, DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;

        InMemoryImageCache mImageCache = new InMemoryImageCache(cacheSizeFor(displayMetrics));
        this.imageLoader = new ImageLoader(requestQueue, mImageCache);
        this.requestQueue = requestQueue;
    }

    /**
     * Sized at four bytes per pixel: a 1080 by 1920 screen gives 1080*1920*4*3 = 24,883,200 bytes,
     * the same unit the cache's sizeOf reports.
     */
    public int cacheSizeFor(final DisplayMetrics displayMetrics) {
        // Cache size: large enough to display three screens of full width images
        return displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 3;
    }

    public void loadImageInto(String url, SnappingNetworkImageView view, float fraction) {
        // The URL, width and height are derived exactly as in preloadImage, so both request the
        // same sized image from the loader.
        String imageUrl = ImageSizing.appendSizeParams(url, displayMetrics, fraction);
        int width = ImageSizing.getImageWidth(displayMetrics, fraction);
        int height = ImageSizing.getHeightForWidth(width);
        Log.d(TAG, "Loading image into view: " + imageUrl);
        view.setImageUrl(imageUrl, imageLoader, width, height);
    }

    public ImageLoader.ImageContainer loadImage(final String url, final ImageView view) {
        return imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // A null bitmap leaves the view's current image in place and is only logged.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
                else {
                    Log.w(TAG, "Null image from " + url);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Failed to load image from " + url, error);
            }
        });
    }

    public void preloadImage(String url, float fraction) {
        String imageUrl = ImageSizing.appendSizeParams(url, displayMetrics, fraction);
        int width = ImageSizing.getImageWidth(displayMetrics, fraction);
        int height = ImageSizing.getHeightForWidth(width);
        Log.d(TAG, "Preloading image: " + imageUrl);
        imageLoader.get(imageUrl, emptyListener, width, height);
    }
}
