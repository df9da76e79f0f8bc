/*
 * Shows a searchable list of topics with a follow toggle on each row, and reports back to the
 * activity that launched it. On start and whenever the query is cleared, it chains three API calls
 * (the user's own topics, then interests, then popular topics), merges and sorts the last two, and
 * marks rows whose topic is among the user's own. A query of three or more characters replaces the
 * list with search results instead. Each row holder follows or unfollows its topic through its own
 * API object, updating the row right away and reverting it on failure. When launched for the
 * interstitial, the activity also counts net follows to show or hide a done button.
 */
package video.lumi.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.Topic;
import video.lumi.api.requests.InterestsRequest.InterestsResult;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.layout.LayoutUtils;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.AsyncImageLoader;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.NoResultsViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class TopicAddActivity extends LumiActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Owned by this activity, so cancelRequests() here drops any load or search still in flight.
     */
    private SearchView mSearchView;
    private LumiApi api;
    private TopicRecyclerAdapter adapter;
    private View errorView;
    private View loadingView;
    private RecyclerView mRecyclerView;
    /**
     * Gets a click listener only on the interstitial launch; on a plain launch it is never wired.
     */
    Button interstitialButton;
    /**
     * Net follows minus unfollows made on this screen, starting at zero; only changed on the
     * interstitial launch.
     */
    private int interstitialCount;

    /**
     * Passed to startActivityForResult so the caller's onActivityResult can tell a plain launch
     * from an interstitial one by the request code.
     */
    private static final int REQUEST_CODE_BACK_FROM_TOPIC_ADD = 31337;
    private static final int REQUEST_CODE_INTERSTITIAL_FROM_TOPIC_ADD = 2;

    private static final String EXTRA_TOPIC_ADD = "backFromTopicAdd";
    private static final String EXTRA_OPEN_FOR_INTERSTITIAL = "openForInterstitial";

    public TopicAddActivity() {}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addtopics);

        Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_48dp);
        toolbar.setNavigationOnClickListener(v -> onNavigateUpClick(v));

        // The adapter starts empty and is filled by setItems once a load or search returns;
        // loading is shown first so the empty list is never seen.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(this,this);
        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        adapter = new TopicRecyclerAdapter(this, imageManager, Collections.emptyList());
        errorView = findViewById(R.id.onlineonly);
        loadingView = findViewById(R.id.loadingcontainer);
        Views.findViewInActivity(this, R.id.retrybtn).setOnClickListener(v -> onRetryClick(v));

        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
        mSearchView = findViewById(R.id.searchBar);
        setupSearchView();

        interstitialButton = Views.findViewInActivity(this, R.id.interstitial);
        // The extra's presence, not its value, selects interstitial mode; the same check gates
        // updateInterstitialButton.
        if (getIntent().hasExtra(EXTRA_OPEN_FOR_INTERSTITIAL)) {
            interstitialButton.setOnClickListener(v -> onDoneClick(v));
            interstitialButton.setVisibility(View.INVISIBLE);
        }

        showLoading();
        loadTopics();
    }

    final void onNavigateUpClick(View v) {
        onBackPressed();
    }

    final void onRetryClick(View v) {
        retryLoad();
    }

    final void onDoneClick(View v) {
        onBackPressed();
    }

    private void setupSearchView() {
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        // The flags are ORed together with the DONE action so the keyboard stays compact and its
        // action key reads as done rather than search.
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN|
                EditorInfo.IME_ACTION_DONE);
        mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Without this the search field would keep its own default maximum width instead of
        // filling the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled; searching already happens on each text
        // change, so submit only drops focus from the field.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query restores the full list, queries of one or two characters are ignored, and
        // longer ones search: typing "c", "co", "cod" sends a single search, on the third
        // character, and each further character sends another.
        if (query.isEmpty()) {
            loadTopics();
        } else if (query.length() < 3) {
           //Do nothing
        } else {
            searchTopics(query);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        loadTopics();
        // Returning false lets the SearchView run its default close behaviour as well as reloading
        // the full list.
        return false;
    }

    /**
     * Only the interstitial launch uses this. The count is adds minus removes made on this screen,
     * less those that failed, and the button shows while it is above zero.
     */
    final void updateInterstitialButton(boolean isAdded) {
        if (getIntent().hasExtra(EXTRA_OPEN_FOR_INTERSTITIAL)) {
            if (isAdded) {
                interstitialCount++;
            } else {
                interstitialCount--;
            }

            boolean showInterstitialButton = interstitialCount > 0;
            if (showInterstitialButton && interstitialButton.getVisibility() != View.VISIBLE) {
                interstitialButton.setTranslationY(interstitialButton.getMeasuredHeight());
                // The button is first pushed down by its own height, then slides up over 150 ms;
                // it is made visible at animation start so it is not seen before it moves. For
                // example: add, add, remove leaves the count at 1 and the button up; a second
                // remove takes it to 0 and slides it down.
                interstitialButton.animate()
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                interstitialButton.setVisibility(View.VISIBLE);
                            }
                        })
                        .setDuration(150L)
                        .translationY(0f)
                        .start();
            } else if (!showInterstitialButton && interstitialButton.getVisibility() == View.VISIBLE) {
                // The reverse slide sets INVISIBLE only at the end, so the button stays on screen
                // while it moves out. The visibility checks stop a repeat of the same direction
                // from restarting the animation.
                interstitialButton.animate()
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                interstitialButton.setVisibility(View.INVISIBLE);
                            }
                        })
                        .setDuration(150L)
                        .translationY(interstitialButton.getMeasuredHeight())
                        .start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Up navigation and the done button both land here, so every exit reports RESULT_OK with
        // the flag set, whether or not anything changed.
        Intent i = new Intent();
        i.putExtra(EXTRA_TOPIC_ADD, true);
        setResult(RESULT_OK, i);
        finish();
    }

    private void searchTopics(String query) {
        // Cancelling first stops an older load or search from replying after this one and
        // overwriting its results.
        api.cancelRequests();
        // The user's own topics are fetched again before each search so the result rows can show
        // which topics are already followed.
        api.getMyTopics(result -> loadSearchResults(query, result), this::onLoadError);
        mRecyclerView.scrollToPosition(0);
    }

    private void loadSearchResults(String query, List<Topic> myTopics) {
        api.searchTopics(query, searchResults -> showSearchResults(myTopics, query, searchResults), this::onSearchError);
    }

    private void showSearchResults(List<Topic> myTopics, String query, List<Topic> results) {
        // The search may have cancelled a load whose spinner or error view still covers the list.
        hideLoading();
        hideErrorView();
        if (!results.isEmpty()) {
            showTopics(results, new HashSet<>(myTopics));
        } else {
            showNoResults(query);
        }
    }

    /**
     * Search failures only show a toast and leave the current list in place, unlike load failures,
     * which swap the list for the error view.
     */
    final void onSearchError(VolleyError error) {
        showErrorToast();
    }

    final void onLoadError(VolleyError error) {
        showErrorToast();
    }

    private void showErrorToast() {
        Toast.makeText(this, R.string.onloaderror, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Requests are cancelled after teardown so no callback reaches the destroyed views.
        api.cancelRequests();

    }

    private void loadTopics() {

        api.cancelRequests();

        // Each step starts the next from its success callback, and any failure in the chain ends
        // at onLoadFailed, so the list is shown only when all three calls succeed.
        api.getMyTopics(this::fetchInterestStates, this::onLoadFailed);

    }

    private void fetchInterestStates(List<Topic> myTopics) {

        api.getInterests(interestStates -> loadInterestResults(myTopics, interestStates), this::onLoadFailed);

    }

    private void loadInterestResults(List<Topic> myTopics, InterestsResult interestStates) {

        api.getPopularTopics(popularTopics -> mergeTopics(interestStates, myTopics, popularTopics), this::onLoadFailed);

    }

    private void mergeTopics(InterestsResult interestStates, List<Topic> myTopics, List<Topic> popularTopics) {

        // The LinkedHashSet drops topics that appear in both lists, as judged by Topic's equals
        // and hashCode; interests go in first, though the sort below decides the final order.
        Set<Topic> merged = new LinkedHashSet<>(interestStates.topics);

        merged.addAll(popularTopics);


        List<Topic> sorted = new ArrayList<>(merged);

        // Sorting ignores case, so "apple" and "Banana" are ordered a then B rather than by
        // character code.
        Collections.sort(sorted, TopicAddActivity::compareByDisplayName);


        // A HashSet makes each row's selected check a lookup rather than a scan of the user's
        // topics.
        showTopics(sorted, new HashSet<>(myTopics));

        hideLoading();

    }

    private static int compareByDisplayName(Topic topic1, Topic topic2) {

        // Assumes every topic has a non-null display name; a null on topic1 would throw here.
        return topic1.getDisplayName().compareToIgnoreCase(topic2.getDisplayName());

    }

    private void onLoadFailed(VolleyError error) {

        hideLoading();

        showErrorView();

    }

    private void showErrorView() {

        errorView.setVisibility(View.VISIBLE);

        mRecyclerView.setVisibility(View.GONE);

    }

    private void hideErrorView() {

        errorView.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.VISIBLE);

    }

    private void showLoading() {

        loadingView.setVisibility(View.VISIBLE);

        mRecyclerView.setVisibility(View.GONE);

    }

    private void hideLoading() {

        loadingView.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.VISIBLE);

    }

    private void retryLoad() {

        // Puts the spinner up and drops the error view before restarting the whole three-call
        // chain.
        showLoading();

        hideErrorView();

        loadTopics();

    }

    private void showNoResults(String query) {
        String message = getString(R.string.noresults, query);
        // View type 1 is the one the adapter maps to NoResultsViewHolder; the message has the
        // query formatted into it.
        List<RecyclingViewHolder.ListItem> items = Collections.singletonList(new RecyclingViewHolder.ListItem(1, message));
        adapter.setItems(items);
    }

    private void showTopics(List<Topic> topics, Set<Topic> myTopics) {
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(topics.size());
        for (Topic topic : topics) {
            // Membership uses Topic equality, so a search result counts as followed if it equals
            // one of the user's topics, even as a separate object.
            boolean isSelected = myTopics.contains(topic);
            TopicHolder item = new TopicHolder(topic, isSelected);
            RecyclingViewHolder.ListItem listItem = new RecyclingViewHolder.ListItem(TopicViewHolder.TYPE, item);
            items.add(listItem);
        }
        adapter.setItems(items);
    }

    public static void launch(@NonNull Activity activity) {
        Intent topicIntent = new Intent(LumiApplication.getContext( ), TopicAddActivity.class);
        activity.startActivityForResult(topicIntent, REQUEST_CODE_BACK_FROM_TOPIC_ADD);
    }

    public static void launchForInterstitial(@NonNull Activity activity) {
        Intent topicIntent = new Intent(LumiApplication.getContext( ), TopicAddActivity.class);
        topicIntent.putExtra(EXTRA_OPEN_FOR_INTERSTITIAL, true);
        activity.startActivityForResult(topicIntent, REQUEST_CODE_INTERSTITIAL_FROM_TOPIC_ADD);
    }

    /**
     * Maps view type 0 to a topic row and 1 to the no-results row; any other type throws, so items
     * must use only these two.
     */
    private static class TopicRecyclerAdapter extends SimpleRecyclingAdapter {

        private final Activity mActivity;
        private final ImageManager imageManager;

        public TopicRecyclerAdapter(Activity activity, ImageManager imageManager, List<RecyclingViewHolder.ListItem> items) {
            super(items);
            mActivity = activity;
            this.imageManager = imageManager;
        }

        @Override
        public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclingViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {

                case TopicViewHolder.TYPE:
                    View topicView = TopicViewHolder.inflateRow(inflater, parent);
                    // The activity passed in must be a TopicAddActivity, because the holder's
                    // constructor casts it.
                    viewHolder = new TopicViewHolder(topicView, mActivity, imageManager);
                    break;

                case 1:
                    View noResultsView = NoResultsViewHolder.inflate(inflater, parent);
                    viewHolder = new NoResultsViewHolder(noResultsView, mActivity);
                    break;

                default: throw new RuntimeException("Invalid view type");
            }

            return viewHolder;
        }

    }

    private static class TopicViewHolder extends RecyclingViewHolder {

        private final LumiApi api;
        private final TopicAddActivity activity;
        private final ImageManager imageManager;

        public static final int TYPE = 0;

        private AsyncRoundedImageView imageView;
        private TextView nameView;
        private ToggleButton toggle;
        private View rowView;

        static View inflateRow(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.row_topics, parent, false);
        }

        public TopicViewHolder(View view, Activity activity, ImageManager imageManager) {
            super(view, activity);

            // Each holder gets its own API object, owned by the holder, for its follow and
            // unfollow calls.
            api = LumiApplication.getApplicationInstance().createApiWithOwner(activity, this);
            this.imageManager = imageManager;
            this.activity =(TopicAddActivity) activity;

            rowView = view;
            imageView = view.findViewById(R.id.row_topics_logo);
            nameView = view.findViewById(R.id.row_topics_name);
            toggle = view.findViewById(R.id.toggle);
        }

        @Override
        public void bind(Object item) {
            bindTopic((TopicHolder)item);
        }

        public void bindTopic(TopicHolder topicHolder) {

            Topic topic = topicHolder.topic;

            String logoUrl = LumiApi.getTopicLogoUrl(topic);
            // A missing logo URL skips the image load entirely.
            if (logoUrl != null) {
                AsyncImageLoader.loadImage(imageView, logoUrl, imageManager, R.drawable.ic_topic_default);
            }

            nameView.setText(topic.getDisplayName());

            toggle.setChecked(topicHolder.selected);

            // Listeners are set again on every bind so a recycled row always acts on the topic it
            // now shows.
            toggle.setOnClickListener(v -> onToggleClick(topicHolder, v));

            //Tapping anywhere in the row acts as a toggle button click
            rowView.setOnClickListener(v -> onRowClick(topicHolder, v));
        }

        /**
         * A ToggleButton flips its own checked state when clicked, so unlike onRowClick this path
         * does not call setChecked. The branch reads selected, which changes only when the server
         * replies.
         */
        private void onToggleClick(TopicHolder topicHolder,View v){

            if (topicHolder.selected) {
                removeTopic(topicHolder);
                activity.updateInterstitialButton(false);
            } else {
                addTopic(topicHolder);
                activity.updateInterstitialButton(true);
            }
        }

        private void onRowClick(TopicHolder topicHolder, View v) {

            if (topicHolder.selected) {
                removeTopic(topicHolder);
                // A tap on the row outside the toggle does not flip it, so the new state is set by
                // hand to match the request being sent.
                toggle.setChecked(false);
                activity.updateInterstitialButton(false);
            } else {
                addTopic(topicHolder);
                toggle.setChecked(true);
                // The count moves at once, before the server replies; revertState undoes it if the
                // call fails.
                activity.updateInterstitialButton(true);
            }
        }

        private void addTopic(TopicHolder topicHolder) {

            Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            api.followTopics(Collections.singletonList(topicHolder.topic), (result) -> onTopicAdded(tracker, topicHolder, result), (error) -> onAddFailed(topicHolder, error));

        }

        static void onTopicAdded(Tracker tracker,TopicHolder topicHolder,Boolean result){
            // Logs the topic's name with a value of 1 under the add-topics category.
            Analytics.event(tracker, Analytics.Category.AddTopics, Analytics.Action.AddTopic, topicHolder.topic.getDisplayName(), 1L).send();

            // The selected flag changes only here, on success, so the next tap reads the confirmed
            // state.
            topicHolder.selected = true;

            //mark feed cache as dirty
            VolleyCacheUtils.invalidateCache(Request.Method.GET, LumiApi.buildUrl("/1/timeline"));
        }

        private void onAddFailed(TopicHolder topicHolder, VolleyError error) {

            revertState(topicHolder, true);

        }

        private void removeTopic(TopicHolder topicHolder) {

            Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            api.unfollowTopics(Collections.singletonList(topicHolder.topic), (result) -> onTopicRemoved(tracker, topicHolder, result), (error) -> onRemoveFailed(topicHolder, error));


        }

        static void onTopicRemoved(Tracker tracker,TopicHolder topicHolder,Boolean result){
            Analytics.event(tracker, Analytics.Category.AddTopics, Analytics.Action.RemoveTopic, topicHolder.topic.getDisplayName(), 1L).send();

            // Mirrors onTopicAdded: confirmed state, then the same timeline cache invalidation so
            // the feed drops the topic's content.
            topicHolder.selected = false;

            //mark feed cache as dirty
            VolleyCacheUtils.invalidateCache(Request.Method.GET, LumiApi.buildUrl("/1/timeline"));

        }

        private void onRemoveFailed(TopicHolder topicHolder, VolleyError error) {

            revertState(topicHolder, false);

        }

        /**
         * revertValue is the state that was just attempted, so a failed add sets the toggle, the
         * flag and the interstitial count back. Nothing is touched once the activity is no longer
         * usable.
         */
        private void revertState(TopicHolder topicHolder, boolean revertValue) {

            if (LayoutUtils.isActivityUsable(getActivity())) {

                toggle.setChecked(!revertValue);

                topicHolder.selected = !revertValue;

                // For a failed add, revertValue is true, so this passes false and decrements the
                // count: starting from 0, the add took it to 1 and the failure returns it to 0,
                // which slides the done button away again.
                activity.updateInterstitialButton(!revertValue);

                Toast.makeText(getActivity(), R.string.onloaderror, Toast.LENGTH_SHORT)
                        .show();

            }

        }

    }

}
