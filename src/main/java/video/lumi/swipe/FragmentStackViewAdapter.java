/*
 * Holds an ordered queue of SwipeableItem objects in which index 0 is the card on screen, and
 * mirrors that head into the StackView's card container as a fragment. Callers edit the queue with
 * the add, push and remove methods, but only attach and removeCurrentItem redraw on their own;
 * after any other change the caller must call notifyDataSetChanged. That method compares the head
 * with the last shown item by identity and swaps fragments only when they differ, then tells the
 * new fragment and the listener. Subclasses supply the view, the network receiver and the refill.
 */
package video.lumi.swipe;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the queue of swipeable items of a {@link StackView} and shows the first one as a fragment
 * in the stack's card container.
 */
public abstract class FragmentStackViewAdapter {

  public interface ItemMatcher {
    boolean matches(int index, SwipeableItem item);
  }

  public interface OnCurrentItemChangedListener {
    void onCurrentItemChanged(SwipeableItem item);
  }

  private final FragmentManager fragmentManager;
  private final SwipeableFragment.SwipeableFragmentAdapter fragmentAdapter;
  /**
   * The head of the list is the current item; getItems hands out a copy, so callers cannot change
   * the queue without going through these methods.
   */
  private final List<SwipeableItem> items = new ArrayList<>();
  private StackView stackView;
  /**
   * Compared with the head by identity, so a different item object at the head always gets a new
   * fragment, even if it is equal to the old one.
   */
  private SwipeableItem shownItem;
  private SwipeableFragment shownFragment;
  private OnCurrentItemChangedListener currentItemListener;

  public FragmentStackViewAdapter(FragmentManager fragmentManager, SwipeableFragment.SwipeableFragmentAdapter fragmentAdapter) {
    this.fragmentManager = fragmentManager;
    this.fragmentAdapter = fragmentAdapter;
  }

  public abstract View inflateView(ViewGroup container, Context context);

  public abstract void registerNetworkReceiver();

  public abstract void unregisterNetworkReceiver();

  /**
   * Called after the current item left the stack.
   */
  protected abstract void refillIfLow();

  void attach(StackView stackView) {
    this.stackView = stackView;
    notifyDataSetChanged();
  }

  public void setOnCurrentItemChangedListener(OnCurrentItemChangedListener listener) {
    this.currentItemListener = listener;
  }

  /**
   * Appends the item at the end of the queue.
   */
  public void addItem(SwipeableItem item) {
    items.add(item);
  }

  /**
   * Puts the item right after the current one.
   */
  public void pushItemNext(SwipeableItem item) {
    // The index is capped at the size. On an empty queue the item goes to index 0 and becomes
    // current; a queue [A, B] becomes [A, X, B].
    items.add(Math.min(1, items.size()), item);
  }

  /**
   * Puts the item in front of the current one, so it is shown next.
   */
  public void pushItemFirst(SwipeableItem item) {
    // Does not redraw; the old current fragment stays on screen until notifyDataSetChanged runs.
    items.add(0, item);
  }

  public void removeItems(ItemMatcher matcher) {
    // Backwards, so each matcher call sees the item's index in the queue as it was.
    for (int i = items.size() - 1; i >= 0; i--) {
      if (matcher.matches(i, items.get(i))) {
        items.remove(i);
      }
    }
  }

  public boolean hasItem(ItemMatcher matcher) {
    for (int i = 0; i < items.size(); i++) {
      if (matcher.matches(i, items.get(i))) {
        return true;
      }
    }
    return false;
  }

  public int getItemCount() {
    return items.size();
  }

  public SwipeableItem getCurrentItem() {
    return items.isEmpty() ? null : items.get(0);
  }

  public SwipeableFragment getCurrentFragment() {
    return shownFragment;
  }

  /**
   * Drops the current item, shows the next one and asks for more items when few are left.
   */
  public SwipeableItem removeCurrentItem() {
    // Null on an empty queue; the redraw and the refill still run.
    SwipeableItem removed = items.isEmpty() ? null : items.remove(0);
    notifyDataSetChanged();
    // Runs after the redraw, so the next card is already on screen when more items are requested.
    refillIfLow();
    return removed;
  }

  public ArrayList<SwipeableItem> getItems() {
    return new ArrayList<>(items);
  }

  public void setItems(List<SwipeableItem> restored) {
    items.clear();
    // No redraw here; a restored queue is shown on the next attach or notifyDataSetChanged.
    items.addAll(restored);
  }

  /**
   * Shows the first item's fragment when it is not the one already on screen.
   */
  public void notifyDataSetChanged() {
    // Before attach there is no card container to use, and a destroyed manager can no longer run
    // transactions.
    if (stackView == null || fragmentManager.isDestroyed()) {
      return;
    }
    SwipeableItem current = getCurrentItem();
    // The same object at the head, including null on both sides, means there is nothing to swap.
    if (current == shownItem) {
      return;
    }
    shownItem = current;
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (current == null) {
      if (shownFragment != null) {
        transaction.remove(shownFragment);
      }
      shownFragment = null;
    } else {
      // A new fragment is created each time the head changes, even for an item that was shown
      // before.
      shownFragment = current.createFragment(fragmentAdapter);
      transaction.replace(stackView.getCardContainerId(), shownFragment);
    }
    // Committed at once so shownFragment is added before onSwipeableItemShown runs below; allowing
    // state loss lets this also run after the host has saved its state.
    transaction.commitNowAllowingStateLoss();
    if (shownFragment != null) {
      shownFragment.onSwipeableItemShown(current);
    }
    if (currentItemListener != null) {
      // Called with null when the queue has run empty.
      currentItemListener.onCurrentItemChanged(current);
    }
  }
}
