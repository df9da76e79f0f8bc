/*
 * Draws an optional drawable on top of whatever the parent view draws, after it, so the icon sits
 * above the image. Both setters store their value and invalidate, so the next onDraw picks up the
 * change.
 */
package video.lumi.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import video.lumi.volley.SnappingNetworkImageView;

/**
 * Network image with an optional icon drawn over it, such as the play icon of a video.
 */
public class OverlayableImageView extends SnappingNetworkImageView {

    public enum OverlayIconPosition { BOTTOM_LEFT_CORNER }

    private Drawable overlayIcon;
    private OverlayIconPosition overlayIconPosition = OverlayIconPosition.BOTTOM_LEFT_CORNER;

    public OverlayableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null removes the icon.
     */
    public void setOverlayIcon(Drawable icon) {
        overlayIcon = icon;
        invalidate();
    }

    public void setOverlayIconPosition(OverlayIconPosition position) {
        overlayIconPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayIcon == null) {
            return;
        }
        // Drawn at its intrinsic size inside the padding.
        int left = getPaddingLeft();
        int bottom = getHeight() - getPaddingBottom();
        // Bounds are recomputed on every draw from the current height and padding, so a resize
        // needs no extra call. Example: height 200, paddings of 8 and a 48×48 icon give left 8,
        // top 144, right 56, bottom 192.
        if (overlayIconPosition == OverlayIconPosition.BOTTOM_LEFT_CORNER) {
            overlayIcon.setBounds(left, bottom - overlayIcon.getIntrinsicHeight(),
                    left + overlayIcon.getIntrinsicWidth(), bottom);
        }
        overlayIcon.draw(canvas);
    }
}
