/*
 * Shows invite suggestions as a list beneath a leading Twitter/Facebook share row and offers an
 * invite-all action. onSuggestionsLoaded keeps the loaded set, so the action button can pass all
 * of it to the MassInviter, and refreshList redraws the list once inviting completes.
 */
package video.lumi.findfriends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class InviteSuggestionsFragment extends SuggestionsRecyclerFragment {
    private UserSuggestions<UserSuggestions.InviteSuggestion> suggestions;
    private MassInviter massInviter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setActionButton(R.string.invite_all, this::onInviteClicked);
        setEmptyText(R.string.no_invite_candidates_found);

        // Created with the view; onResume forwards to it, so it has to exist before the fragment
        // resumes.
        massInviter = new MassInviter(getActivity());

        return view;
    }

    final void onInviteClicked(View v) {
        inviteSuggestions();
    }

    @Override
    public void onResume() {
        super.onResume();

        massInviter.onResume();
    }

    @Override
    protected void onSuggestionsLoaded(UserSuggestionsRequest.Result result) {
        suggestions = result.inviteSuggestions;

        List<RecyclingViewHolder.ListItem> list = new ArrayList<>(suggestions.size() + 1);
        // view type 3: the Twitter/Facebook invite row
        list.add(new RecyclingViewHolder.ListItem(3, null));
        // Unlike the popup, no selection is kept here; the item list is only for display.
        list.addAll(FindFriendsUtils.buildInviteItems(getActivity(), suggestions));
        setSuggestions(list);
        setLoading(false);
        FindFriendsUtils.sendInviteCounts(Analytics.Action.DisplayedInviteSuggestions, suggestions);
    }

    private void inviteSuggestions() {
        // Every loaded suggestion is passed rather than a user selection, and refreshList redraws
        // all rows when inviting completes.
        massInviter.inviteAll(suggestions, this::refreshList, false);
    }

    final void refreshList() {
        getAdapter().notifyDataSetChanged();
    }
}
