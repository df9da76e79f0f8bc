/*
 * Keeps the swipe stack of timeline items filled by asking the customiser for bricks and adding
 * the results to the inherited item list. loadBricks, reloadBricks and refreshBricks all go
 * through fetchBricks, which lets only one request run at a time; onBricksReceived or
 * onBricksError then releases that guard. Received bricks are filtered against the saved and
 * dismissed stores and against the current stack before they are added. A short queue triggers one
 * extra reload before an empty-state item is added. Load failures replace the content view with an
 * error panel, and its retry button reloads, as does a restored network connection.
 */
package video.lumi.swipe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest;
import video.lumi.fragment.bricklist.BrickListCustomiser;
import video.lumi.layout.LayoutUtils;
import video.lumi.pageaction.DismissSyncDb;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.preferences.LumiPreferences;
import video.lumi.utils.NetworkUtils;

/**
 * Class that keeps state information of the items in the timeline and fetches more items, when needed.
 */
public class SwipeReaderAdapter extends FragmentStackViewAdapter {

  /**
   * Same object as activity, held as a Context for strings, preferences and receiver registration.
   */
  private final Context mContext;
  private final Activity activity;
  private final BrickListCustomiser brickCustomiser;
  /**
   * Set by fetchBricks and cleared only by a network (non-cache) result or an error, so fetch
   * calls made in between are dropped; volatile so a write from one thread is seen by the next
   * read on another.
   */
  private volatile boolean loadInProgress = false;
  /**
   * Counts extra reloads made because the queue stayed short; onBricksReceived allows at most one
   * before giving up.
   */
  private int refetchAttempts = 0;
  /**
   * Set by refreshBricks and cleared only once a non-empty network result has replaced the stale
   * bricks.
   */
  private boolean softRefreshPending = false;
  /**
   * Non-null only while registered, which happens only when the device was offline at
   * registration.
   */
  private BroadcastReceiver networkReceiver;
  // UI references.
  private View contentView;
  private View errorView;
  private TextView errorTitleText;
  private TextView errorMessageText;
  private View retryButton;

  public SwipeReaderAdapter(FragmentManager fragmentManager, Activity activity, SwipeableFragment.SwipeableFragmentAdapter fragmentAdapter, BrickListCustomiser brickListCustomiser) {
    super(fragmentManager, fragmentAdapter);
    this.activity = activity;
    this.mContext = activity;
    this.brickCustomiser = brickListCustomiser;
  }

  @Override
  public View inflateView(ViewGroup container, Context context) {
    // fetchBricks calls clearError, which uses the views found here, so this must run before
    // loadBricks or any other fetch.
    View view = LayoutInflater.from(context).inflate(R.layout.swipe_view, container, false);
    contentView = view.findViewById(R.id.swipe_frame);
    errorView = view.findViewById(R.id.loading_error);
    errorTitleText = (TextView) view.findViewById(R.id.error_title);
    errorMessageText = (TextView) view.findViewById(R.id.error_message);
    retryButton = view.findViewById(R.id.retry_button);
    return view;
  }

  @Override
  public void registerNetworkReceiver() {
    // When already connected no receiver is created, and networkReceiver stays null for
    // unregisterNetworkReceiver.
    if (!NetworkUtils.isConnected())
      networkReceiver = NetworkUtils.registerRetryReceiver(mContext, this::onNetworkRestored);
  }

  final void onNetworkRestored() {
    // The reload is skipped unless LayoutUtils reports the activity as still usable.
    if (LayoutUtils.isActivityUsable(activity)) {
      Log.d("SwipeReaderAdapter", "Auto retry on network change, attempting reload of the page.");
      reloadBricks();
    }
  }

  @Override
  public void unregisterNetworkReceiver() {
    if (networkReceiver != null) {
      mContext.unregisterReceiver(networkReceiver);
      // Cleared so a second call does not unregister the same receiver again.
      networkReceiver = null;
    }
  }

  private void showError(String title, String message) {
    errorTitleText.setText(title);
    errorMessageText.setText(message);
    errorView.setVisibility(View.VISIBLE);
    contentView.setVisibility(View.GONE);
    // The listener is set again on each error; a click logs the retry and reloads.
    retryButton.setOnClickListener(this::onRetryClicked);
  }

  final void onRetryClicked(View v) {
    logErrorAnalytics("retry load");
    reloadBricks();
  }

  private void clearError() {
    errorView.setVisibility(View.GONE);
    contentView.setVisibility(View.VISIBLE);
  }

  private void logErrorAnalytics(String actionLabel) {
    LumiApplication application = LumiApplication.getApplicationInstance();
    Analytics.event(application.getTracker(), Analytics.Category.Reader, Analytics.Action.ShowError, actionLabel).send();
  }

  private Map<String, String> buildRequestParams() {
    Map<String, String> params = new HashMap<>();
    // A fresh map is built for every request, asking for 20 items per page.
    params.put("items_per_page", String.valueOf(20));
    params.put("want_more", "true");
    return params;
  }

  /**
   * Load first page of initial items.
   */
  public void loadBricks() {
    fetchBricks(buildRequestParams(), false);
  }

  /**
   * Soft-expire cached items and then load first page of initial items.
   */
  public void reloadBricks() {
    fetchBricks(buildRequestParams(), true);
  }

  /* Mark the current brick queue as stale, needing re-fetch. */
  public void refreshBricks() {
    // Only marks the queue as stale; the stale bricks are removed later, when a non-empty network
    // result arrives in onBricksReceived.
    softRefreshPending = true;
    reloadBricks();
  }

  /**
   * Load the next bricks in the timeline.
   *
   * @param uriParams Request parameters.
   */
  private void fetchBricks(Map<String, String> uriParams, boolean softReset) {
    if (!loadInProgress) {
      loadInProgress = true;
      // Hides the error panel left by the last failure before the new attempt starts.
      clearError();
      Log.d("SwipeReaderAdapter", "Fetching bricks" + (softReset ? " (soft expire first)" : "") + ": " + uriParams);
      // softReset is passed through so cached items are soft-expired first; the result and any
      // error come back through the two method references.
      brickCustomiser.createRequest(uriParams, softReset, this::onBricksReceived, this::onBricksError);
    }
  }

  private void onBricksReceived(BricksRequest.BricksResult result) {
    Brick[] fetched = result.getBricks();
    // A cached result is only intermediate; just a network result ends the load further down.
    String quality = result.isFromCache() ? "intermediate" : "definitive";
    Log.d("SwipeReaderAdapter", "Received " + fetched.length + " bricks (" + quality + ").");
    if (fetched.length > 0) {
      // Stale bricks are removed before filtering, so fetched bricks matching removed ones pass
      // the in-stack check and are added again.
      if (softRefreshPending && !result.isFromCache()) {
        clearStaleBricks();
        softRefreshPending = false;
      }
      List<Brick> bricksToInclude = filterUnseenBricks(fetched);
      Log.d("SwipeReaderAdapter", "After filtering: " + bricksToInclude.size() + " left.");
      // Any empty-state item is dropped because the queue now has bricks; appendEmptyStateItem may
      // add one back later.
      removeItems(SwipeReaderAdapter::isEmptyItem);
      for (Brick brick : bricksToInclude) {
        addItem(new SwipeableItem(SwipeableItem.BRICK, brickCustomiser.getTimelineType(), brick));
      }
      notifyDataSetChanged();
    }
    Log.d("SwipeReaderAdapter", "In stack: " + getItemCount() + " swipeable items");

    // A network result ends the load, records the fetch in preferences and may trigger another
    // reload; a cached result leaves loadInProgress set.
    if (!result.isFromCache()) {
      LumiPreferences.getInstance(mContext).markBricksFetched();
      loadInProgress = false;
      // If needed, re-fetch once more to get a message if there are really no more bricks.
      if (getItemCount() <= 4)
        if (refetchAttempts < 1) {
          Log.d("SwipeReaderAdapter", "Fetching more as still not enough in queue.");
          refetchAttempts++;
          reloadBricks();
        } else {
          Log.d("SwipeReaderAdapter", "Giving up on asking for more as hit re-fetch limit.");
          refetchAttempts = 0;
          appendEmptyStateItem();
        }
    }
  }

  private void appendEmptyStateItem() {
    // Keeps the stack to at most one empty-state item.
    if (!hasItem(SwipeReaderAdapter::containsEmptyItem)) {
      addItem(new SwipeableItem(SwipeableItem.EMPTY, brickCustomiser.getTimelineType()));
      notifyDataSetChanged();
    }
  }

  private void clearStaleBricks() {
    // Keeps the item at index 0 and removes every other BRICK or LAZY_BRICK item; popup and
    // empty-state items stay.
    removeItems(SwipeReaderAdapter::isStaleBrickItem);
  }

  static boolean isEmptyItem(int index, SwipeableItem item) {
    return item.type == SwipeableItem.EMPTY;
  }

  private static boolean containsEmptyItem(int index, SwipeableItem item) {
    return item.type == SwipeableItem.EMPTY;
  }

  private static boolean isStaleBrickItem(int index, SwipeableItem item) {
    return index != 0 && (item.type == SwipeableItem.BRICK || item.type == SwipeableItem.LAZY_BRICK);
  }

  @Override
  protected void refillIfLow() {
    // Uses the same threshold of 4 as the re-fetch check; the reload is dropped if a load is
    // already running.
    if (getItemCount() <= 4)
      reloadBricks();
  }

  final void onBricksError(VolleyError error) {
    Log.w("SwipeReaderAdapter", "Failed to get bricks: " + error);
    // Cleared first so a retry or a restored network can start a new fetch.
    loadInProgress = false;
    // AuthFailureError and NoConnectionError get their own messages and analytics labels; every
    // other Volley error is shown as a technical error.
    if (error instanceof AuthFailureError) {
      logErrorAnalytics("auth failure");
      showError(mContext.getString(R.string.error_auth), mContext.getString(R.string.error_auth_message));
    } else if (error instanceof NoConnectionError) {
      logErrorAnalytics("loading error");
      showError(mContext.getString(R.string.error_cant_connect), mContext.getString(R.string.error_cant_connect_message));
    } else {
      logErrorAnalytics("unexpected error");
      showError(mContext.getString(R.string.error_technical), mContext.getString(R.string.error_technical_message));
    }
  }

  /**
   * Exclude the bricks present in the like/skip db.
   */
  private List<Brick> filterUnseenBricks(Brick... bricks) {
    LumiApplication application = LumiApplication.getApplicationInstance();
    SavedSyncDb db = application.getSavedSyncDb();
    DismissSyncDb dismissDb = application.getDismissSyncDb();
    // Both stores are required; if either is missing this throws instead of returning unfiltered
    // bricks.
    if (db == null || dismissDb == null)
      throw new IllegalStateException("Cannot access like/skip database.");
    // Don't include bricks that are already present in local storage.
    List<Brick> result = new ArrayList<>();
    for (Brick brick : bricks) {
      // Example: of 3 fetched bricks, with one dismissed and one already in the stack, only the
      // third is returned.
      boolean alreadySeen = dismissDb.isDismissed(brick) || db.isSaved(brick);
      boolean inStack = isBrickInStack(brick);
      if (!alreadySeen && !inStack)
        result.add(brick);
    }
    return result;
  }

  private boolean isBrickInStack(Brick brick) {
    return hasItem((index, item) -> matchesBrickItem(brick, index, item));
  }

  private static boolean matchesBrickItem(Brick brick, int index, SwipeableItem item) {
    // getBrick gives null for non-brick items and for lazy items whose value has not loaded, so
    // those never match.
    Brick b = SwipeableItem.getBrick(item);
    return b != null && brick.equals(b);
  }

}
