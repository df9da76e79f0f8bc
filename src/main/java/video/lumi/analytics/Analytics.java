/*
 * Wraps Google Analytics hit building behind typed enums: a caller picks a Category and an Action,
 * or an activity for a screen view. One of the static factories wraps that choice with one or more
 * Trackers in a TrackedEvent, and an optional setValue adds a number. send() then builds and
 * delivers one hit per tracker and writes a single debug log line. Category and Action constants
 * are reported by their name(), so renaming a constant changes the string that reaches the
 * reports. A TrackedEvent holds either event fields or a screen name, and the screen name decides
 * which kind of hit send() builds.
 */
package video.lumi.analytics;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Builds Google Analytics hits. Every builder returns a {@link TrackedEvent}; nothing is sent until
 * its send() is called.
 */
public final class Analytics {

    /**
     * Each constant's name() is the category string sent, so Category.Reader is reported as
     * "Reader"; declaration order plays no part.
     */
    public enum Category {
        AddTopics, Card, Dialog, Errors, List, Notifications, Onboarding, Profile, Reader, Settings,
        Sharing, Site, Social, Timeline, Topic, Virality, ViralityClickDialog,
        ViralityClickIntentMeasurable, ViralityConversions, ViralityPotential, WebView
    }

    /**
     * Sent as name() too, so Action.PullToRefresh becomes "PullToRefresh" in the hit.
     */
    public enum Action {
        AddSite, AddTopic, AllowContactUpload, AppOpinionCancel, AppOpinionNegative, AppOpinionPositive,
        AutoUserProfileUpdate, BackToList, CommentDeleted, CongratulationsPopup, ConnectFacebookTwitterPopup,
        ConnectFbOrTwNotNow, Disconnected, DisplayedFollowSuggestions, DisplayedInviteSuggestions,
        DontAllowContactUpload, FacebookAppAvailable, FacebookAppNotAvailable, FacebookLoginCancel,
        FacebookLoginError, FacebookLoginSuccess, FeedbackDialogCancel, FeedbackDialogPositive, FetchOldStories,
        FindFriends, Follow, FollowFriendsPopup, FollowFriendsPopupButtonClicked, FollowFriendsPopupButtonNotNow,
        FollowSuggestionsSkip, ForcedProfileUpdateFailed, ForcedProfileUpdateSuccess, ImproveMore, Install,
        InviteAll, InviteAllButtonClicked, InviteAllError, InviteAllNo, InviteAllReachedServer,
        InviteFriendsPopup, InviteFriendsPopupButtonClicked, InviteFriendsPopupButtonNotNow, InviteIndividual,
        InvitePeople, InvitePersonal, LaunchSurvey, Like, LoadFromUrl, MyProfile, NewStoriesFetched,
        NotificationBlocked, NotificationCommentDisplayed, NotificationCommentReceived, NotificationDigest,
        NotificationDigestOpened, NotificationDigestSnooze, NotificationFollowOpen,
        NotificationFollowOpenAndFollow, NotificationJoinOpen, Offline, OnboardingRecoveryNotificationClicked,
        OnboardingRecoveryNotificationShown, Online, OpenNotification, OtherProfile, PinInvalid, PinSubmitted,
        PinSuccess, ProfileChangeAvatar, ProfileEmailAlreadyExist, ProfileSaved, PullToRefresh, RabProgress,
        RateUsDialogCancel, RateUsDialogPositive, ReadCard, RegisterAndBootstrapError, RemoveCard, RemoveSite,
        RemoveTopic, ShareAppPopup, ShareAppPopupShareClicked, ShareAtInvoked, ShareAtSent, ShareInvoked,
        ShareProfileInvoked, ShareProfilePopup, ShareUrl, ShowError, ShowSurvey, ShowUrlShareFailedNotification,
        Skip, Swipe, SwipeableTutorialDisplayed, TweetReplyInvoked, TweetReplySent, TwitterAppAvailable,
        TwitterAppNotAvailable, TwitterExpiredPopupConnect, TwitterExpiredPopupLater,
        TwitterExpiredPopupNeverAgain, TwitterExpiredPopupShown, TwitterLoginFailure, TwitterLoginSuccess, Undo,
        Unfollow, Unlike, Unskip
    }

    private Analytics() {
    }

    public static TrackedEvent event(Tracker tracker, Category category, Action action) {
        // The lone tracker goes into a one-element array, so single- and multi-tracker hits share
        // the loop in send().
        return new TrackedEvent(new Tracker[]{tracker}, category, action, null);
    }

    public static TrackedEvent event(Tracker tracker, Category category, Action action, String label) {
        return new TrackedEvent(new Tracker[]{tracker}, category, action, label);
    }

    public static TrackedEvent event(Tracker tracker, Category category, Action action, String label, long value) {
        // Delegates to the label overload, then sets the value on the returned object. A null
        // label is allowed and is left out of the hit.
        return event(tracker, category, action, label).setValue(value);
    }

    /**
     * The array is stored by reference, not copied, so the hit goes to whatever trackers it holds
     * when send() runs. An empty array sends nothing but still logs.
     */
    public static TrackedEvent event(Tracker[] trackers, Category category, Action action) {
        return new TrackedEvent(trackers, category, action, null);
    }

    public static TrackedEvent event(Tracker[] trackers, Category category, Action action, String label, long value) {
        return new TrackedEvent(trackers, category, action, label).setValue(value);
    }

    /**
     * A screen view named after the activity's class.
     */
    public static TrackedEvent screenView(Tracker tracker, Activity activity) {
        // getSimpleName gives the bare class name, so an activity class named ReaderActivity
        // yields the screen "ReaderActivity".
        return new TrackedEvent(new Tracker[]{tracker}, activity.getClass().getSimpleName());
    }

    /**
     * One hit, sent to each of its trackers by send().
     */
    public static final class TrackedEvent {
        private final Tracker[] trackers;
        private final Category category;
        private final Action action;
        private final String label;
        /**
         * Non-null only for screen views; send() tests it to choose between a screen-view hit and
         * an event hit.
         */
        private final String screenName;
        /**
         * Boxed so that null means no value was set, while an explicit 0 is still sent.
         */
        private Long value;

        TrackedEvent(Tracker[] trackers, Category category, Action action, String label) {
            this.trackers = trackers;
            this.category = category;
            this.action = action;
            this.label = label;
            this.screenName = null;
        }

        TrackedEvent(Tracker[] trackers, String screenName) {
            this.trackers = trackers;
            this.category = null;
            this.action = null;
            this.label = null;
            this.screenName = screenName;
        }

        /**
         * Returns this so it chains onto a factory call. A later call replaces the earlier value.
         */
        public TrackedEvent setValue(long value) {
            this.value = value;
            return this;
        }

        public void send() {
            for (Tracker tracker : trackers) {
                if (screenName != null) {
                    // The name is set on the tracker itself because ScreenViewBuilder carries
                    // none, so it stays on the tracker for its later hits.
                    tracker.setScreenName(screenName);
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    // Category.Errors and Action.ShowError go out as the strings "Errors" and
                    // "ShowError".
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                            .setCategory(category.name())
                            .setAction(action.name());
                    // Label and value are only set when present, so they stay absent from the hit
                    // instead of being sent empty.
                    if (label != null) {
                        builder.setLabel(label);
                    }
                    if (value != null) {
                        builder.setValue(value);
                    }
                    tracker.send(builder.build());
                }
            }
            // Logged once per send(), however many trackers there are, e.g. "Errors/ShowError
            // label=x value=null" when no value was set.
            Log.d("Analytics", screenName != null ? "screen " + screenName
                    : category + "/" + action + " label=" + label + " value=" + value);
        }
    }
}
