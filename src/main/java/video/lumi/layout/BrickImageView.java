/*
 * Loads either a brick's thumbnail or a plain URL into this view through an ImageManager. It picks
 * placeholder and error drawables, and hides the view when there is nothing to load. Both setters
 * return whether a load was started, which is also whether the view is left VISIBLE.
 */
package video.lumi.layout;

import android.content.Context;
import android.util.AttributeSet;

import video.lumi.R;
import video.lumi.api.data.Brick;
import video.lumi.fragment.bricklist.ImageManager;

public class BrickImageView extends OverlayableImageView {
    public BrickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean setBrickImage(Brick brick, ImageManager imageManager, float aspectRatio) {
        boolean status = false;
        // A brick with a video takes this branch even if it also has an image. The video thumb
        // serves as both placeholder and error image.
        if (brick.hasVideo()) {
            setDefaultImageResId(R.drawable.default_video_thumb);
            setErrorImageResId(R.drawable.default_video_thumb);
            imageManager.loadImageInto(brick.getVideoImageUrl(), this, aspectRatio);
            status = true;

        } else if (brick.hasImage()) {
            setDefaultImageResId(R.drawable.default_photo_thumb);
            setErrorImageResId(R.drawable.default_photo_error);
            imageManager.loadImageInto(brick.getImageUrl(), this, aspectRatio);
            status = true;

        }
        // A brick with neither video nor image collapses to GONE and returns false.
        if (status) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        return status;
    }

    public boolean setUrlImage(String url, ImageManager imageManager, float aspectRatio) {
        boolean status = false;
        if (url != null) {
            // Only the error image is set here; the default image stays whatever an earlier call
            // set.
            setErrorImageResId(R.drawable.default_photo_error);
            imageManager.loadImageInto(url, this, aspectRatio);
            status = true;
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        return status;
    }
}
