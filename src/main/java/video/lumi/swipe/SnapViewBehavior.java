/*
 * Keeps a bottom bar in one of two states, shown or snapped below the edge by its own height, and
 * moves it between them as content scrolls or on request. Nested vertical scrolls from the
 * CoordinatorLayout pass their dy to onContentScrolled, which picks the state from the sign alone.
 * setSnapped is the only place that changes the stored state, moves the view and tells the
 * listener.
 */
package video.lumi.swipe;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Behavior for a bar at the bottom of a CoordinatorLayout: scrolling the content down snaps the
 * bar away below the edge, scrolling up brings it back.
 */
public class SnapViewBehavior extends CoordinatorLayout.Behavior<View> {

  public interface SnapStateListener {
    void onSnapStateChanged(boolean snapped, boolean animated);
  }

  /**
   * Gets each real change of state, after the view has been moved or its animation started.
   */
  private SnapStateListener snapStateListener;
  private boolean snapped = false;

  public SnapViewBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The behavior set on the view in its layout.
   */
  public static SnapViewBehavior from(View view) {
    ViewGroup.LayoutParams params = view.getLayoutParams();
    // The cast holds only when the view is a direct child of a CoordinatorLayout whose layout
    // params carry this behavior.
    return (SnapViewBehavior) ((CoordinatorLayout.LayoutParams) params).getBehavior();
  }

  public void setSnapStateListener(SnapStateListener listener) {
    this.snapStateListener = listener;
  }

  public void setSnapped(View child, boolean snapped, boolean animated) {
    // Repeated calls with the same state return here, so scrolling on in one direction neither
    // restarts the animation nor calls the listener again.
    if (this.snapped == snapped) {
      return;
    }
    this.snapped = snapped;
    // The height is read at call time, so a bar 56 px tall moves 56 px down.
    float translation = snapped ? child.getHeight() : 0;
    if (animated) {
      child.animate().translationY(translation).setDuration(150).start();
    } else {
      child.setTranslationY(translation);
    }
    if (snapStateListener != null) {
      snapStateListener.onSnapStateChanged(snapped, animated);
    }
  }

  public void toggle(View child) {
    setSnapped(child, !snapped, true);
  }

  /**
   * Content scrolled by dy pixels (positive when moving down the page).
   */
  public void onContentScrolled(View child, int dy) {
    // A dy of zero changes nothing.
    if (dy > 0) {
      setSnapped(child, true, true);
    } else if (dy < 0) {
      setSnapped(child, false, true);
    }
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
    // Only vertical nested scrolls are followed; refusing the rest means onNestedPreScroll never
    // sees them.
    return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
    // The consumed array is left untouched, so the scrolling view still keeps the whole scroll.
    onContentScrolled(child, dy);
  }
}
