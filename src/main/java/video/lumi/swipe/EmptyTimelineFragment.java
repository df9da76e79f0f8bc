/*
 * Shows the final card of a timeline. newInstance picks the social subclass for Social timelines
 * and stores the type in the arguments. The view offers a refresh button that asks the swipe
 * adapter for new content, and getSwipeType blocks swiping, so the card stays until that refresh
 * replaces it.
 */
package video.lumi.swipe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import video.lumi.R;
import video.lumi.api.TimelineType;
import video.lumi.utils.Views;

/**
 * Last card of a timeline with nothing more to show. It can only be left by refreshing.
 */
public class EmptyTimelineFragment extends SwipeableFragment {

  public static SwipeableFragment newInstance(TimelineType timelineType) {
    // EmptySocialTimelineFragment is assigned to an EmptyTimelineFragment variable, so it extends
    // this class and can override createContentView.
    EmptyTimelineFragment fragment = timelineType == TimelineType.Social
        ? new EmptySocialTimelineFragment() : new EmptyTimelineFragment();
    Bundle args = new Bundle();
    args.putSerializable("timelineType", timelineType);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Subclasses change the content through createContentView rather than by overriding this
    // method.
    return createContentView(inflater, container);
  }

  protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.empty_timeline, container, false);
    Views.findViewInView(view, R.id.empty_timeline_refresh_button).setOnClickListener(v -> refreshTimeline());
    return view;
  }

  /**
   * Stories are published by sharing a web page to the app.
   */
  void onPublishBrickClick(View view) {
    Toast.makeText(getContext(), R.string.empty_social_timeline_publish_hint, Toast.LENGTH_LONG).show();
  }

  void refreshTimeline() {
    getSwipeableFragmentAdapter().fetchNewContent();
  }

  @Override
  public StackView.SwipeType getSwipeType() {
    return StackView.SwipeType.BLOCKED;
  }
}
