/*
 * An ArrayList of suggestions, each tagged with a User.Source. It also defines the suggestion
 * types: follow suggestions for existing users, and invite suggestions for people found by Twitter
 * handle, e-mail address or phone number. The filter methods all funnel into filterBySources,
 * which copies matching entries into a new list typed as the caller asks. Each invite subclass
 * fixes its own source in its constructor, which is what lets a source filter serve as a type
 * check.
 */
package video.lumi.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A list of follow or invite suggestions that can be narrowed by source. It is Serializable, so a
 * loaded list can be kept in saved instance state.
 */
public class UserSuggestions<T extends UserSuggestions.UserSuggestion> extends ArrayList<T> {

    /**
     * A null limit keeps every suggestion of this source.
     */
    public <S extends T> UserSuggestions<S> filterBySource(User.Source source) {
        return filterBySource(source, null);
    }

    public <S extends T> UserSuggestions<S> filterBySource(User.Source source, Integer limit) {
        // Collections.singleton wraps the one source, so the set-based filter handles both cases.
        return filterBySources(Collections.singleton(source), limit);
    }

    /**
     * Keeps the suggestions whose source is in sources, in list order, at most limit of them (a
     * null limit keeps all). The element type is narrowed unchecked: the source decides the class
     * (e.g. SUGGESTION_TWITTER invites are TwitterInviteSuggestions).
     */
    @SuppressWarnings("unchecked")
    public <S extends T> UserSuggestions<S> filterBySources(Set<User.Source> sources, Integer limit) {
        UserSuggestions<S> result = new UserSuggestions<>();
        for (T suggestion : this) {
            // The limit is checked before each element, so the loop stops once limit matches are
            // kept, and limit 0 returns an empty list. E.g. [Twitter A, Email B, Twitter C] with
            // {SUGGESTION_TWITTER} and limit 1 gives [A].
            if (limit != null && result.size() >= limit) {
                break;
            }
            if (sources.contains(suggestion.source)) {
                // The cast is erased at run time, so a mismatched element surfaces as a
                // ClassCastException where the caller reads it, not here.
                result.add((S) suggestion);
            }
        }
        // A new list holding the same element objects, so setting invited through one list shows
        // through the other.
        return result;
    }

    public static class UserSuggestion implements Serializable {
        /**
         * Fixed at construction; filterBySources matches on it.
         */
        public final User.Source source;

        public UserSuggestion(User.Source source) {
            this.source = source;
        }
    }

    /**
     * A Lumi user to follow, with the topics shared with them (may be empty).
     */
    public static class FollowSuggestion extends UserSuggestion {
        public final User user;
        public final List<Topic> topics;

        public FollowSuggestion(User.Source source, User user, List<Topic> topics) {
            super(source);
            this.user = user;
            this.topics = topics;
        }

        @Override
        public String toString() {
            return "FollowSuggestion<" + source + " " + user + ">";
        }
    }

    /**
     * Someone not on Lumi who can be invited. invited is set once an invite was sent.
     */
    public abstract static class InviteSuggestion extends UserSuggestion {
        private final String name;
        /**
         * The only mutable state of a suggestion; it is kept through serialization along with the
         * rest.
         */
        public boolean invited;

        InviteSuggestion(User.Source source, String name) {
            super(source);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "InviteSuggestion<" + source + " " + name + ">";
        }
    }

    public static class TwitterInviteSuggestion extends InviteSuggestion {
        public final String twitterScreenName;
        public final String avatarUrl;
        public final String externalId;

        public TwitterInviteSuggestion(String name, String twitterScreenName, String avatarUrl, String externalId) {
            // The source is fixed here rather than passed in, so every Twitter invite is found by
            // a SUGGESTION_TWITTER filter.
            super(User.Source.SUGGESTION_TWITTER, name);
            this.twitterScreenName = twitterScreenName;
            this.avatarUrl = avatarUrl;
            this.externalId = externalId;
        }
    }

    public static class EmailInviteSuggestion extends InviteSuggestion {
        public final String email;

        public EmailInviteSuggestion(String name, String email) {
            // Fixed to SUGGESTION_EMAIL, which is the source that e-mail invite filters select.
            super(User.Source.SUGGESTION_EMAIL, name);
            this.email = email;
        }
    }

    public static class PhoneNumberInviteSuggestion extends InviteSuggestion {
        public final String phoneNumber;

        public PhoneNumberInviteSuggestion(String name, String phoneNumber) {
            // Fixed to SUGGESTION_PHONE_NUMBER, which is the source that phone invite filters
            // select.
            super(User.Source.SUGGESTION_PHONE_NUMBER, name);
            this.phoneNumber = phoneNumber;
        }
    }
}
