package video.lumi.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A FrameLayout which has a fixed radius for its corner radius.
 */
public class RoundedCornersFrameLayout extends FrameLayout {

    private float mCornerRadius;
    private Path mPath;

    public RoundedCornersFrameLayout(Context context) {
        super(context);
        initCorners(context, null, 0);
    }

    public RoundedCornersFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCorners(context, attrs, 0);
    }

    public RoundedCornersFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCorners(context, attrs, defStyleAttr);
    }

    /**
     * Compute the corner radius and prepare layer rendering
     *
     * @param context      The context to get the DisplayMetrics from
     * @param attrs        The attribute set (not used)
     * @param defStyleAttr The default style attribute (not used)
     */
    private void initCorners(Context context, AttributeSet attrs, int defStyleAttr) {
        // Corner radius is in dp, convert it to pixel size
        final float radius = 3.0f;
        // For example, on a screen with density 2.0, the 3dp radius becomes 6px.
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
                context.getResources().getDisplayMetrics());

        // Clipping to a path is rendered on a software layer
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The corner path of the old size no longer fits; the next draw builds one for the new size.
        mPath = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The save count lets restoreToCount undo exactly this clip, even if children leave extra
        // saves on the canvas.
        int count = canvas.save();
        // The path is built from the canvas size at the first draw after a size change and reused
        // on every later draw.
        if (mPath == null) {
            // cache a path which draws the layout with corners
            mPath = new Path();
            mPath.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        // clip the layout with the corner path
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
        // restore the canvas, so other drawing operations are unaffected
        canvas.restoreToCount(count);
    }
}
