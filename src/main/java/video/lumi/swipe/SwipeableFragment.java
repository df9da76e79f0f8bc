/*
 * Base fragment for stack pages, holding the callback through which a page asks its host to
 * dismiss it, show likes, push a next item or fetch new content. Before
 * setSwipeableFragmentAdapter is called, and again after onDestroyView, these calls go to a shared
 * fallback that only logs a warning.
 */
package video.lumi.swipe;

import android.support.v4.app.Fragment;
import android.util.Log;

public abstract class SwipeableFragment extends Fragment {

  /**
   * A no-op fallback shared by all instances; each method just logs that no adapter is set.
   */
  private static SwipeableFragmentAdapter defaultAdapter = new SwipeableFragmentAdapter() {

    @Override
    public void dismissPage(boolean viewed) {
      Log.w("SwipeableFragment", "Called dismissPage() but there's no adapter set.");
    }

    @Override
    public void showLikesPanel() {
      Log.w("SwipeableFragment", "Called showLikesPanel() but there's no adapter set.");
    }

    @Override
    public void pushItemNext(SwipeableItem item) {
      Log.w("SwipeableFragment", "Called pushItemNext() but there's no adapter set.");
    }

    @Override
    public void fetchNewContent() {
      Log.w("SwipeableFragment", "Called fetchNewContent() but there's no adapter set.");
    }

  };

  private SwipeableFragmentAdapter adapter = defaultAdapter;

  public abstract StackView.SwipeType getSwipeType();

  public void onSwipeableItemShown(SwipeableItem item) {
  }

  public void onActionAdapterSet(ActionAdapter adapter) {
  }

  public void setSwipeableFragmentAdapter(SwipeableFragmentAdapter adapter) {
    this.adapter = adapter;
  }

  public SwipeableFragmentAdapter getSwipeableFragmentAdapter() {
    return adapter;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the host's adapter along with the view, so later calls reach the logging fallback
    // instead of the old host.
    adapter = defaultAdapter;
  }

  public boolean onBackPressed() {
    return false;
  }

  public interface SwipeableFragmentAdapter {
    void dismissPage(boolean viewed);

    void showLikesPanel();

    void pushItemNext(SwipeableItem item);

    void fetchNewContent();
  }

}
