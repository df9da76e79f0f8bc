/*
 * Abstract fragment that shows friend suggestions in a vertical list and asks the API for contact
 * suggestions as soon as its view is created. The view starts in a loading state; subclasses
 * receive the result in onSuggestionsLoaded, fill the list through setSuggestions and set the
 * empty text and action button. setLoading(false) reveals the list and button, and onLoadError
 * calls it itself before hiding the button again. Requests go through an API object owned by this
 * fragment and are cancelled in onDestroy.
 */
package video.lumi.findfriends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.view.RecyclerViewWithEmpty;
import video.lumi.view.viewholder.RecyclingViewHolder;

public abstract class SuggestionsRecyclerFragment extends Fragment {

    private FollowSuggestionsAdapter adapter;
    private RecyclerViewWithEmpty recyclerView;
    private View emptyView;
    private Button actionButton;
    private View progressView;

    /**
     * Receives the API result; the spinner stays visible until setLoading(false) is called.
     */
    protected abstract void onSuggestionsLoaded(UserSuggestionsRequest.Result result);

    private LumiApi api;

    /**
     * Package-private, so subclasses must be declared in this package.
     */
    SuggestionsRecyclerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ImageManager imageManager = LumiApplication.getApplicationInstance()
                .getImageManager();

        View root = inflater.inflate(R.layout.fragment_find_from_social_network, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter starts empty; setSuggestions replaces its items later.
        adapter = new FollowSuggestionsAdapter(getActivity(), imageManager, Collections.emptyList());
        emptyView = root.findViewById(R.id.empty_view);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
        // Disable change animations
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Only SimpleItemAnimator exposes this switch; turning it off stops updated rows from
        // cross-fading.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        actionButton = root.findViewById(R.id.continue_button);

        progressView = root.findViewById(R.id.loading_widget);

        // Request contact suggestions
        api = LumiApplication.getApplicationInstance()
                .createApiWithOwner(getActivity(), this);
        // The request is sent only after every view field is assigned, because both callbacks use
        // those views when the response arrives.
        api.getContactSuggestions(result -> onSuggestionsLoaded(result),
                e -> onLoadError(e));
        // Wait for suggestions to load
        setLoading(true);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discard all requests created by this screen
        api.cancelRequests();
    }

    /**
     * Needs onCreateView to have run first, since emptyView is assigned there.
     */
    protected void setEmptyText(int stringResource) {
        TextView emptyText = emptyView.findViewById(R.id.empty_text);
        emptyText.setText(stringResource);
    }

    protected void setActionButton(int stringResource, View.OnClickListener onClickListener) {
        actionButton.setText(stringResource);
        actionButton.setOnClickListener(onClickListener);
    }

    /**
     * True hides the list, button and empty view behind the spinner. False shows the list and
     * button and refreshes the adapter, so items set while loading appear.
     */
    public void setLoading(boolean showSpinner) {
        progressView.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(showSpinner ? View.GONE : View.VISIBLE);

        if (showSpinner) {
            emptyView.setVisibility(View.GONE);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSuggestions(List<RecyclingViewHolder.ListItem> suggestions) {
        adapter.setItems(suggestions);
    }

    protected FollowSuggestionsAdapter getAdapter() {
        return adapter;
    }

    protected void onLoadError(VolleyError error) {
        Log.w("SuggestionsRecycler", "Cannot fetch suggestions.", error);
        setLoading(false);
        // This must follow setLoading(false), which has just made the button visible again.
        actionButton.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.message_no_suggestions, Toast.LENGTH_SHORT).show();

        String errorAction;
        // A missing networkResponse, such as on a timeout or lost connection, gives the
        // no-response label; a 500 reply gives "suggestions failed - 500".
        if (error.networkResponse != null) {
            errorAction = "suggestions failed - " + error.networkResponse.statusCode;
        } else {
            errorAction = "suggestions failed (no response)";
        }
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                        Analytics.Category.Errors, Analytics.Action.FindFriends, errorAction)
                .send();
    }

}
