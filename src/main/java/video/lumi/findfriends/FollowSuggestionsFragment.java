/*
 * Shows follow suggestions once the base SuggestionsRecyclerFragment delivers a result.
 * onSuggestionsLoaded stores the follow suggestions, rebuilds the list, clears the loading state
 * and logs how many suggestions were displayed. The list has an invite section (email, phone and
 * Twitter sources) and a Lumi section, each made of a header plus type-1 follow rows. The action
 * button follows all loaded suggestions at once: it marks each user as followed locally, sends one
 * API request per user and redraws every row. followAll reads the suggestions field, which only
 * onSuggestionsLoaded sets.
 */
package video.lumi.findfriends;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Find friends by suggestions.
 */
public class FollowSuggestionsFragment extends SuggestionsRecyclerFragment {

    /**
     * Null until onSuggestionsLoaded first runs, and replaced as a whole on each load.
     */
    private UserSuggestions<UserSuggestions.FollowSuggestion> suggestions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The click goes through onFollowAllClick to followAll, which acts on the suggestions
        // loaded at the moment of the click.
        setActionButton(R.string.find_friends_suggestions_follow_all, view1 -> onFollowAllClick(view1));

        setEmptyText(R.string.find_friends_suggestions_empty);
        return view;
    }

    final void onFollowAllClick(View view) {
        followAll();
    }

    @Override
    protected void onSuggestionsLoaded(UserSuggestionsRequest.Result result) {
        suggestions = result.followSuggestions;
        populateList();
        setLoading(false);
        // Log
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();

        // The same action is sent twice under different categories: the invite-section count under
        // ViralityPotential and the Lumi-section count under Onboarding. Each getter filters the
        // full set again.
        Analytics.event(tracker, Analytics.Category.ViralityPotential,
                Analytics.Action.DisplayedFollowSuggestions, null, getInviteSuggestions().size()).send();
        Analytics.event(tracker, Analytics.Category.Onboarding,
                Analytics.Action.DisplayedFollowSuggestions, null, getLumiSuggestions().size()).send();
    }

    private void populateList() {
        // The capacity is only a hint; the two headers can push the list past suggestions.size().
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(suggestions.size());

        // View types: 0 = header, 1 = follow suggestion.
        UserSuggestions<UserSuggestions.FollowSuggestion> inviteSuggestions = getInviteSuggestions();
        // The invite section comes first. For example, 2 email and 3 Lumi suggestions give:
        // header, 2 rows, header, 3 rows.
        if (!inviteSuggestions.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(0,
                    getString(R.string.find_friends_suggestions_invite_title)));

            for (UserSuggestions.FollowSuggestion suggestion : inviteSuggestions) {
                items.add(new RecyclingViewHolder.ListItem(1,
                        suggestion));
            }
        }

        UserSuggestions<UserSuggestions.FollowSuggestion> lumiSuggestions = getLumiSuggestions();
        if (!lumiSuggestions.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(0,
                    getString(R.string.find_friends_suggestions_lumi_title)));

            for (UserSuggestions.FollowSuggestion suggestion : lumiSuggestions) {
                items.add(new RecyclingViewHolder.ListItem(1,
                        suggestion));
            }
        }

        setSuggestions(items);
    }

    /**
     * Builds a new source set and a new filtered result on every call.
     */
    private UserSuggestions<UserSuggestions.FollowSuggestion> getInviteSuggestions() {
        HashSet<User.Source> sources = new HashSet<>(Arrays.asList(
                User.Source.SUGGESTION_EMAIL,
                User.Source.SUGGESTION_PHONE_NUMBER,
                User.Source.SUGGESTION_TWITTER
        ));
        return suggestions.filterBySources(sources, null);
    }

    private UserSuggestions<UserSuggestions.FollowSuggestion> getLumiSuggestions() {
        return suggestions.filterBySource(User.Source.SUGGESTION_LUMI);
    }

    /**
     * The following flag is set before any request replies, and neither callback changes it, so
     * rows show every user as followed as soon as the button is tapped.
     */
    private void followAll() {
        LumiApi api = LumiApplication.getApplicationInstance().createApi();

        for (UserSuggestions.FollowSuggestion suggestion : suggestions) {
            // Set status.
            suggestion.user.following = true;
            // Follow user on API.
            api.followUser(suggestion.user.id, response -> onFollowAllSuccess(response),
                    error -> onFollowAllError(error));
        }

        // Every row is notified, headers included, so the holders redraw with the updated
        // following flags.
        FollowSuggestionsAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.notifyItemChanged(i);
        }

        // Log suggestion count
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Analytics.Category.Social,
                Analytics.Action.Follow,
                "find friends - follow all", suggestions.size()).send();
    }

    /**
     * Nothing to do on success, because the user was already marked as followed before the request
     * was sent.
     */
    static void onFollowAllSuccess(Boolean response) {
    }

    /**
     * A failure is only logged; the local following flag stays true.
     */
    static void onFollowAllError(VolleyError error) {
        Log.w("FollowSuggestions", "Cannot follow user.", error);
    }

}
