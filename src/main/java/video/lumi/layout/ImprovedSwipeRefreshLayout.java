/*
 * Extends SwipeRefreshLayout so that setRefreshing calls made before the first measure are held
 * and applied right after it, and so that an IllegalArgumentException thrown while handling touch
 * is swallowed. Only the last value set before the first measure takes effect.
 */
package video.lumi.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImprovedSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean measured = false;
    private boolean pendingRefreshing = false;

    public ImprovedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ImprovedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            return super.onTouchEvent(motionEvent);
        } catch (IllegalArgumentException e) {
            // Returning true reports the event as consumed.
            return true;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!measured) {
            // Set before the call so that setRefreshing goes straight to the superclass.
            measured = true;
            setRefreshing(pendingRefreshing);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (measured) {
            super.setRefreshing(refreshing);
        } else {
            pendingRefreshing = refreshing;
        }
    }
}
