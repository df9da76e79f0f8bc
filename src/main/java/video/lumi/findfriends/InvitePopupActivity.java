/*
 * Runs a popup screen that loads email invite suggestions, preselects all of them and lets the
 * user invite the chosen ones or skip. onCreate shows the loading state and requests suggestions.
 * The success callback fills the adapter behind a leading share row, leaves the loading state and
 * selects every suggestion. The adapter reports selection changes back through the listener
 * methods, which keep the invite button's count, its enabled state and the select/deselect toggle
 * in step. Inviting or skipping ends the activity with RESULT_OK only when at least one invite was
 * sent, otherwise RESULT_CANCELED.
 */
package video.lumi.findfriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewWithEmpty;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class InvitePopupActivity extends LumiActivity implements InviteSuggestionsAdapter.SelectionStateListener {
    private RecyclerViewWithEmpty recyclerView;
    private View emptyView;
    private TextView selectToggleText;
    private View loadingView;
    private Button inviteButton;
    private TextView skipText;
    private InviteSuggestionsAdapter adapter;
    private MassInviter massInviter;
    private LumiApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findfriends_popup_activity);

        this.recyclerView = Views.findViewInActivity(this, R.id.recyclerView);
        this.emptyView = Views.findViewInActivity(this, R.id.emptyView);
        this.inviteButton = Views.findViewInActivity(this, R.id.inviteButton);
        // The button starts at zero selected and disabled; onSelectionCountChanged updates both
        // once the adapter reports a selection.
        inviteButton.setText(getString(R.string.ff_cta_uppercase, 0));
        inviteButton.setOnClickListener(this::onInviteClicked);
        inviteButton.setEnabled(false);
        this.selectToggleText = Views.findViewInActivity(this, R.id.selectDeselectToggleText);
        this.skipText = Views.findViewInActivity(this, R.id.skip_text);
        skipText.setOnClickListener(this::onSkipClicked);
        this.loadingView = Views.findViewInActivity(this, R.id.loadingView);

        recyclerView.setEmptyView(emptyView);
        // The adapter starts empty and calls back into this activity as its
        // SelectionStateListener; the real items arrive in onSuggestionsLoaded.
        adapter = new InviteSuggestionsAdapter(
                this, this, LumiApplication.getApplicationInstance().getImageManager(), Collections.emptyList());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        selectToggleText.setOnClickListener(this::onSelectAllClicked);

        // setLoading touches the views and the adapter assigned above, so it can only run after
        // them.
        setLoading(true);
        massInviter = new MassInviter(this);
        // The API is created with this activity as owner, so onDestroy can cancel the suggestions
        // request if it is still pending.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);
        api.getEmailSuggestions(this::onSuggestionsLoaded, this::onSuggestionsError);
    }

    final void onInviteClicked(View v) {
        inviteSelected();
    }

    final void onSkipClicked(View v) {
        finishWithResult(0);
    }

    final void onSelectAllClicked(View v) {
        adapter.selectAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        massInviter.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.cancelRequests();
    }

    /**
     * Switches between the spinner and the list; while loading, the toggle and skip text are
     * disabled so they cannot act on an empty adapter. Only the loading branch sets emptyView
     * itself; the other branch just notifies the adapter that its data changed.
     */
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        inviteButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        selectToggleText.setEnabled(!loading);
        skipText.setEnabled(!loading);

        if (loading) {
            emptyView.setVisibility(View.GONE);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    final void onSuggestionsLoaded(UserSuggestionsRequest.Result result) {
        UserSuggestions suggestions = result.inviteSuggestions;
        // Capacity is one more than the suggestion count, to hold the leading share row.
        List<RecyclingViewHolder.ListItem> list = new ArrayList<>(suggestions.size() + 1);
        // view type 3: the Twitter/Facebook invite row
        list.add(new RecyclingViewHolder.ListItem(3, null));
        list.addAll(FindFriendsUtils.buildEmailItems(this, suggestions));
        // setItems also drops any earlier selection, since selected positions refer to the old
        // list.
        adapter.setItems(list);
        setLoading(false);
        FindFriendsUtils.sendInviteCounts(Analytics.Action.DisplayedInviteSuggestions, suggestions);
        // Selection runs last, after the items are set, so every suggestion starts checked; the
        // adapter's callbacks then set the button to the full count and the toggle to
        // deselect-all.
        adapter.selectAll();
    }

    final void onSuggestionsError(VolleyError error) {
        Log.w("InvitePopupActivity", "Cannot fetch invite suggestions.", error);
        setLoading(false);
        // setLoading(false) has just made the button visible, so it must be hidden after that
        // call, leaving nothing to invite after a failed load.
        inviteButton.setVisibility(View.GONE);
        Toast.makeText(this, R.string.ff_loading_error, Toast.LENGTH_SHORT).show();
        String errorMsg;
        // networkResponse is null when no HTTP reply came back; a reply with status 500 gives the
        // label "suggestions failed - 500".
        if (error.networkResponse != null) {
            errorMsg = "suggestions failed - " + error.networkResponse.statusCode;
        } else {
            errorMsg = "suggestions failed (no response)";
        }

        LumiApplication app = LumiApplication.getApplicationInstance();
        Analytics.event(app.getTracker(), Analytics.Category.Errors, Analytics.Action.FindFriends, errorMsg)
                .send();
    }

    private void inviteSelected() {
        List<UserSuggestions.InviteSuggestion> filtered = adapter.getSelectedSuggestions();
        // The completion callback captures this same list, so the result count matches exactly
        // what was passed to inviteAll.
        massInviter.inviteAll(filtered, () -> onInvitesSent(filtered), true);
    }

    final void onInvitesSent(List filtered) {
        finishWithResult(filtered.size());
    }

    private void finishWithResult(int invited) {
        // Three invites sent gives RESULT_OK; skipping passes zero and gives RESULT_CANCELED, so
        // the caller can tell whether anyone was invited.
        setResult(invited > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * The caller receives the outcome in its onActivityResult under requestCode.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, InvitePopupActivity.class), requestCode);
    }

    @Override
    public void onSelectionCountChanged(int count) {
        inviteButton.setText(getString(R.string.ff_cta_uppercase, count));
        // A count of zero disables the button, so an empty invite cannot be sent.
        inviteButton.setEnabled(count != 0);
    }

    final void onDeselectAllClicked(View v) {
        adapter.deselectAll();
    }

    @Override
    public void onAllSelected() {
        // The toggle swaps its click handler along with its label, so one view acts as select-all
        // or deselect-all depending on the current state.
        selectToggleText.setOnClickListener(this::onDeselectAllClicked);
        selectToggleText.setText(R.string.deselect_all);
    }

    final void onSelectAllToggled(View v) {
        adapter.selectAll();
    }

    @Override
    public void onSomeUnselected() {
        selectToggleText.setOnClickListener(this::onSelectAllToggled);
        selectToggleText.setText(R.string.select_all);
    }
}
