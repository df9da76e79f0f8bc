/*
 * Onboarding screen that lists popular topics and then continues to the personal timeline.
 * onCreateView builds the list and immediately calls loadTopics, which shows the progress bar and
 * requests topics from an API owned by this fragment. Success fills the adapter and shows the
 * list; failure shows the error view, whose retry button calls loadTopics again. Exactly one of
 * the three views is visible after each show method, and requests are cancelled in onDestroy.
 */
package video.lumi.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Topic;
import video.lumi.timeline.PersonalTimelineListActivity;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewDividerDecoration;
import video.lumi.view.viewholder.RecyclingViewHolder;
import android.app.Activity;
import java.util.Collections;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.topic.TopicViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class TopicSelectionFragment extends Fragment {

    private LumiApi api;
    private ProgressBar progressBar;
    private RecyclerView mRecyclerView;
    private ItemsAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests made through this api are the ones cancelRequests in onDestroy cancels.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(getContext(), this);

        View view = inflater.inflate(R.layout.fragment_topic_selection, container, false);
        progressBar = Views.findViewInView(view, R.id.progressBar);

        mRecyclerView = Views.findViewInView(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDividerDecoration(getContext()));

        // The adapter starts empty; rows appear only after onTopicsLoaded.
        adapter = new ItemsAdapter(getActivity(), LumiApplication.getApplicationInstance().getImageManager());
        mRecyclerView.setAdapter(adapter);

        Button buttonNext = Views.findViewInView(view, R.id.next);
        buttonNext.setOnClickListener(this::onContinueClicked);

        emptyView = Views.findViewInView(view, 2131689645);
        Button buttonRetry = Views.findViewInView(view, 2131689672);
        buttonRetry.setOnClickListener(this::onRetryClicked);

        // Loading starts as soon as the view is built, after emptyView is found, because
        // showLoading uses it.
        loadTopics();

        return view;
    }

    @SuppressWarnings("UnusedParameters")
    final void onContinueClicked(View v) {
        PersonalTimelineListActivity.start(getActivity());
        getActivity().finish();
    }

    @SuppressWarnings("UnusedParameters")
    final void onRetryClicked(View v) {
        loadTopics();
    }

    /**
     * showLoading runs first so a retry hides the error view before the new request; the two
     * method references receive the success and failure results.
     */
    private void loadTopics() {
        showLoading();
        api.getPopularTopics(this::onTopicsLoaded, this::onTopicsLoadFailed);
    }

    /**
     * Every topic starts unselected and uses view type 0; setItems replaces whatever rows were
     * there before.
     */
    final void onTopicsLoaded(List<Topic> topics) {
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(topics.size());
        for (Topic topic: topics) {
            items.add(new RecyclingViewHolder.ListItem(0, new TopicHolder(topic, false)));
        }

        adapter.setItems(items);
        showTopics();
    }

    @SuppressWarnings("UnusedParameters")
    final void onTopicsLoadFailed(VolleyError e) {
        showError();
    }

    /**
     * The three show methods each hide two views and show one, so loading, list and error never
     * overlap.
     */
    private void showLoading() {
        emptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showTopics() {
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The error view holds the retry button, so hiding it in the other states also hides retry.
     */
    private void showError() {
        progressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.cancelRequests();
    }

/**
 * Builds a TopicViewHolder for every view type, given the activity and image manager.
 */
static class ItemsAdapter extends SimpleRecyclingAdapter {

    private final Activity mActivity;
    private final ImageManager imageManager;

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        return createTopicViewHolder(container, viewType);
    }

    ItemsAdapter(Activity activity, ImageManager imageManager) {
        super(Collections.emptyList());
        this.mActivity = activity;
        this.imageManager = imageManager;
    }

    public RecyclingViewHolder createTopicViewHolder(ViewGroup container, int viewType) {
        View view  = TopicViewHolder.createView(LayoutInflater.from(container.getContext()), container);
        return new TopicViewHolder(view, mActivity, imageManager);
    }

}
}
