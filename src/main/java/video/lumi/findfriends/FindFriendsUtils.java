/*
 * Shared helpers for the find-friends screens. Two methods turn invite suggestions into flat
 * adapter item lists, each section being a header item (view type 0) followed by one item per
 * suggestion. Two methods report per-source counts to analytics under the ViralityPotential
 * category: sendInviteCounts tallies suggestions by source and hands each tally to sendCount,
 * which gets the tracker from the application instance.
 */
package video.lumi.findfriends;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Common used methods.
 */
class FindFriendsUtils {

    /**
     * Puts Twitter suggestions first and email or phone suggestions second, and adds each section
     * only when it is non-empty. For example, 2 Twitter and 1 email suggestion give: header, 2
     * items, header, 1 item.
     */
    static List<RecyclingViewHolder.ListItem> buildInviteItems(Context context,
                                                               UserSuggestions<UserSuggestions.InviteSuggestion> suggestions) {
        // The capacity is only a hint; header items can push the list past suggestions.size().
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(suggestions.size());

        HashSet<User.Source> sources = new HashSet<>(Arrays.asList(
                User.Source.SUGGESTION_EMAIL,
                User.Source.SUGGESTION_PHONE_NUMBER
        ));
        UserSuggestions<UserSuggestions.TwitterInviteSuggestion>
                twitterFriends = suggestions.filterBySource(User.Source.SUGGESTION_TWITTER);
        UserSuggestions<UserSuggestions.InviteSuggestion>
                otherFriends = suggestions.filterBySources(sources, null);

        // View types: 0 = header, 2 = invite item.
        if (!twitterFriends.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(0,
                    context.getString(R.string.invite_on_twitterfacebook)));

            for (UserSuggestions.TwitterInviteSuggestion suggestion : twitterFriends) {
                items.add(new RecyclingViewHolder.ListItem(2, suggestion));
            }
        }
        if (!otherFriends.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(0,
                    context.getString(R.string.invite_on_email_sms_title)));

            for (UserSuggestions.InviteSuggestion suggestion : otherFriends) {
                items.add(new RecyclingViewHolder.ListItem(2, suggestion));
            }
        }

        return items;
    }

    /**
     * Keeps only email suggestions and gives them view type 1, so FollowSuggestionsAdapter shows
     * them with FollowSuggestionButtonViewHolder rather than the invite holder used for type 2.
     */
    static List<RecyclingViewHolder.ListItem> buildEmailItems(Context context,
                                                              UserSuggestions<UserSuggestions.InviteSuggestion> suggestions) {
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(suggestions.size());

        UserSuggestions<UserSuggestions.InviteSuggestion>
                emailFriends = suggestions.filterBySource(User.Source.SUGGESTION_EMAIL);

        if (!emailFriends.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(0,
                    context.getString(R.string.invite_on_email_sms_title)));

            for (UserSuggestions.InviteSuggestion suggestion : emailFriends) {
                items.add(new RecyclingViewHolder.ListItem(1, suggestion));
            }
        }

        return items;
    }

    /**
     * A null count is sent as 0, so every label is reported even when no suggestion had that
     * source.
     */
    static void sendCount(Analytics.Action action, String label, Long count) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.ViralityPotential,
                action, label, count == null ? 0 : count).send();
    }

    static <T extends UserSuggestions.UserSuggestion> void sendInviteCounts(Analytics.Action action,
                                                                            UserSuggestions<T> suggestions) {
        // Tallies suggestions per source. For example, sources [EMAIL, TWITTER, EMAIL] give
        // EMAIL=2 and TWITTER=1.
        Map<User.Source, Long> sources = new HashMap<>();
        for (T suggestion : suggestions) {
            long count = 0;
            if (sources.containsKey(suggestion.source)) {
                count = sources.get(suggestion.source);
            }
            sources.put(suggestion.source, ++count);
        }

        // Only these three sources are reported, so a tally for any other source is never sent. A
        // source with no suggestions stays null here and reaches analytics as 0 through sendCount.
        Long twitter = sources.get(User.Source.SUGGESTION_TWITTER);
        Long email = sources.get(User.Source.SUGGESTION_EMAIL);
        Long sms = sources.get(User.Source.SUGGESTION_PHONE_NUMBER);

        sendCount(action, "twitter", twitter);
        sendCount(action, "email", email);
        sendCount(action, "sms", sms);
    }

}
