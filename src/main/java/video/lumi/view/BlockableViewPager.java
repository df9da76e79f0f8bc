/*
 * Pager that ignores touch while blocked is true: touch interception and touch handling both
 * return false before the pager's own logic runs, so paging by swipe stops until
 * setBlocked(false).
 */
package video.lumi.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can be blocked, preventing scrolling of the ViewPager.
 */
public class BlockableViewPager extends ViewPager {

    public boolean blocked;

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuiting means the superclass never sees the event while blocked, so it cannot
        // begin a drag.
        return !blocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !blocked && super.onTouchEvent(ev);
    }

    public BlockableViewPager(Context context) {
        super(context);
    }

    public BlockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
