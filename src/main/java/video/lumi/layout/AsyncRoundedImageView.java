/*
 * A rounded image view that asks AsyncImageLoader to cancel any load for this view once it is
 * detached from the window. All constructors chain to the three-argument form.
 */
package video.lumi.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

import video.lumi.utils.AsyncImageLoader;

public class AsyncRoundedImageView extends RoundedImageView {
    public AsyncRoundedImageView(Context context) {
        this(context, null);
    }

    public AsyncRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyncRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AsyncImageLoader.cancelLoad(this);
    }
}
