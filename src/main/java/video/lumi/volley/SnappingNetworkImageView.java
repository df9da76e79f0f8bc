/*
 * Loads a network image through Volley at a size the caller passes, not at the view's own size.
 * setImageUrl stores the url, loader and size, then starts loadImage. loadImage cancels any
 * earlier request, shows the default image and asks the loader for the bitmap. onLayout starts a
 * load only when none is running, and onDetachedFromWindow cancels it, so a view that is attached
 * again loads again.
 */
package video.lumi.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that loads at a width and height given by the caller (snapped to a size
 * bucket, see ImageSizing) instead of its own measured size, so a load and a preload of the same
 * image share one cache entry.
 */
public class SnappingNetworkImageView extends NetworkImageView {
    private String url;
    private int width;
    private int height;
    private ImageLoader imageLoader;
    private ImageLoader.ImageContainer imageContainer;
    /**
     * Copies of the ids handed to the superclass, kept so loadImage and showDefaultImage can use
     * them here; 0 means none was set.
     */
    private int defaultImageId;
    private int errorImageId;

    public SnappingNetworkImageView(Context context) {
        super(context);
    }

    public SnappingNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappingNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The width and height are passed to ImageLoader.get unchanged, so they must already be the
     * snapped size to hit the same cache entry as a preload.
     */
    public void setImageUrl(String url, ImageLoader imageLoader, int width, int height) {
        this.url = url;
        this.imageLoader = imageLoader;
        this.width = width;
        this.height = height;
        loadImage();
    }

    @Override
    public void setDefaultImageResId(int defaultImage) {
        super.setDefaultImageResId(defaultImage);
        defaultImageId = defaultImage;
    }

    @Override
    public void setErrorImageResId(int errorImage) {
        super.setErrorImageResId(errorImage);
        errorImageId = errorImage;
    }

    private void loadImage() {
        // Cancels a request for an earlier url so its answer cannot land on this view after the
        // new one.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        // Clears the previous bitmap first; a cached bitmap then replaces it at once inside get.
        showDefaultImage();
        if (url == null || imageLoader == null) {
            return;
        }
        // A cached bitmap is delivered at once, inside get.
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A Volley answer can arrive without a bitmap, as an immediate one does when
                // nothing is cached, so the default image stays until the real bitmap comes.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // With no error image set, the default image shown before the request stays.
                if (errorImageId != 0) {
                    setImageResource(errorImageId);
                }
            }
        }, width, height);
    }

    private void showDefaultImage() {
        // With no default image, the view is emptied, so a reused view never shows its previous
        // bitmap.
        if (defaultImageId != 0) {
            setImageResource(defaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    /**
     * Replaces NetworkImageView's layout pass, which would load at the view's own size; a load
     * cancelled on detach starts again here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Super is not called, so NetworkImageView never loads on its own; a running request is
        // left alone, and a null url loads nothing.
        if (imageContainer == null && url != null) {
            loadImage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Setting the container to null lets the next onLayout after the view is attached again
        // restart the load.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }
}
