package video.lumi.swipe;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response$Listener;

/**
 * Image response listener that passes the captured image view and view, with the delivered bitmap,
 * to PageFragment.access$7300.
 */
final class PageFragment$$Lambda$10 implements Response$Listener {
    private final PageFragment fragment;
    private final ImageView imageView;
    private final View view;

    private PageFragment$$Lambda$10(PageFragment fragment, ImageView imageView, View view) {
        this.fragment = fragment;
        this.imageView = imageView;
        this.view = view;
    }

    public static Response$Listener create(PageFragment fragment, ImageView imageView, View view) {
        return new PageFragment$$Lambda$10(fragment, imageView, view);
    }

    @Override
    public void onResponse(Object response) {
        // The cast expects a Bitmap response; any other type throws ClassCastException.
        PageFragment.access$7300(this.fragment, this.imageView, this.view, (Bitmap) response);
    }
}
