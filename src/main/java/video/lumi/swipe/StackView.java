/*
 * Hosts the adapter's layout and lets the user drag the current card sideways, throwing it off
 * past a third of the width or letting it spring back. Touches pass through trackDrag, from
 * onInterceptTouchEvent while a child takes them or from onTouchEvent otherwise, until a
 * horizontal drag begins. From then on onTouchEvent moves and rotates the card. swipeCard runs the
 * throw-off animation and calls the listener once it ends. The animating flag stops new drags and
 * swipes while a throw is running.
 */
package video.lumi.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import video.lumi.R;

/**
 * Card stack: shows the current card of a {@link FragmentStackViewAdapter} and lets the user drag
 * it off to the right (like) or to the left (skip) when the card's swipe type allows it.
 */
public class StackView extends FrameLayout {

  /**
   * What a card allows: BLOCKED cards are left through their own buttons only.
   */
  public enum SwipeType {
    BLOCKED,
    LIKE_SKIP,
  }

  public interface OnSwipeListener {
    void onSwiped(boolean right);
  }

  /**
   * The system's minimum move in pixels before a touch counts as a drag.
   */
  private final int touchSlop;
  private FragmentStackViewAdapter adapter;
  private ViewGroup cardContainer;
  private OnSwipeListener swipeListener;
  /**
   * Touch-down point; every dx and dy is measured from it, not from the previous event.
   */
  private float downX;
  private float downY;
  /**
   * True from the move that starts a drag until up or cancel.
   */
  private boolean dragging;
  private boolean animating;

  public StackView(Context context) {
    this(context, null);
  }

  public StackView(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /**
   * Puts the adapter's view in this stack; its swipe_frame holds the cards.
   */
  public void setAdapter(FragmentStackViewAdapter adapter) {
    this.adapter = adapter;
    // Any earlier layout is dropped first, so calling this again replaces the stack's content.
    removeAllViews();
    View content = adapter.inflateView(this, getContext());
    addView(content);
    cardContainer = (ViewGroup) content.findViewById(R.id.swipe_frame);
    // cardContainer is set before attach runs, so getCardContainerId already works inside that
    // call.
    adapter.attach(this);
  }

  public void setOnSwipeListener(OnSwipeListener listener) {
    this.swipeListener = listener;
  }

  int getCardContainerId() {
    // Only valid after setAdapter has found the container.
    return cardContainer.getId();
  }

  private View getCardView() {
    SwipeableFragment fragment = adapter != null ? adapter.getCurrentFragment() : null;
    return fragment != null ? fragment.getView() : null;
  }

  private boolean canSwipe() {
    SwipeableFragment fragment = adapter != null ? adapter.getCurrentFragment() : null;
    // The adapter check comes first, so cardContainer is never read before setAdapter.
    return !animating && fragment != null && fragment.getView() != null
        && cardContainer.getVisibility() == VISIBLE
        && fragment.getSwipeType() == SwipeType.LIKE_SKIP;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    trackDrag(event);
    // Returning true takes the rest of the gesture from the child, which gets a cancel, and later
    // events go to onTouchEvent.
    return dragging;
  }

  private void trackDrag(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // Only a clearly horizontal drag is taken from the card's own content.
        if (!dragging && canSwipe() && Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
          dragging = true;
        }
        break;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!dragging) {
      // No view of the card took this touch, so the drag is followed here from its start.
      trackDrag(event);
      if (!dragging) {
        // Claiming the down event when a swipe is allowed keeps the following moves coming here.
        return canSwipe() || super.onTouchEvent(event);
      }
    }
    View card = getCardView();
    if (card == null) {
      return super.onTouchEvent(event);
    }
    float dx = event.getX() - downX;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        card.setTranslationX(dx);
        // The rotation grows with dx up to 10 degrees at a full width: on a 900 px view a 450 px
        // drag tilts the card by 5 degrees.
        card.setRotation(dx / getWidth() * 10f);
        break;
      case MotionEvent.ACTION_UP:
        dragging = false;
        // On a 900 px view the card must travel over 300 px to be thrown off; anything shorter
        // springs back.
        if (Math.abs(dx) > getWidth() / 3f) {
          swipeCard(dx > 0);
        } else {
          // The listener is cleared so a throw-off listener left on the same animator cannot fire
          // for this spring-back.
          card.animate().translationX(0).rotation(0).setDuration(150).setListener(null).start();
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        card.animate().translationX(0).rotation(0).setDuration(150).setListener(null).start();
        break;
    }
    return true;
  }

  /**
   * Throws the current card off to one side, then reports the swipe to the listener.
   */
  public void swipeCard(final boolean right) {
    View card = getCardView();
    // A second call during a throw is ignored, so the listener is called once per throw.
    if (card == null || animating) {
      return;
    }
    animating = true;
    // The view width plus the card's own width puts the card fully outside: 900 plus 800 moves it
    // 1700 px.
    float target = (right ? 1 : -1) * (getWidth() + card.getWidth());
    card.animate().translationX(target).setDuration(200).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animating = false;
        if (swipeListener != null) {
          swipeListener.onSwiped(right);
        }
      }
    }).start();
  }
}
