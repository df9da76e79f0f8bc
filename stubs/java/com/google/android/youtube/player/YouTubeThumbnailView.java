// Stand-in for com.google.android.youtube.player.YouTubeThumbnailView of the YouTube Android
// Player API (not served by any registry). There is no thumbnail service here: initialize hands
// the listener a loader, and the loader's thumbnail for a video is a picture of the video id as
// text. Callbacks and thumbnails arrive later on the main thread, as the service's would.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The developer key is ignored and failure is never reported here, while the library checks
     * the key with the YouTube service.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        final YouTubeThumbnailView view = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(view, new Loader());
            }
        });
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult error);
    }

    private class Loader implements YouTubeThumbnailLoader {

        private boolean released;

        @Override
        public void setVideo(final String videoId) {
            if (released) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        setImageDrawable(videoId != null ? new VideoIdDrawable(videoId) : null);
                    }
                }
            });
        }

        @Override
        public void release() {
            released = true;
        }
    }

    /** The video id in white on black, filling the view. */
    private static class VideoIdDrawable extends Drawable {

        private final String videoId;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        VideoIdDrawable(String videoId) {
            this.videoId = videoId;
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawColor(Color.BLACK);
            paint.setTextSize(bounds.height() / 8f);
            canvas.drawText(videoId, bounds.exactCenterX(), bounds.exactCenterY(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
