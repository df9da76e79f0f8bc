/*
 * Fetches the user's notifications and keeps the entries newer than the stored last-notification
 * date. When there are any, it marks unread state, broadcasts a refresh and posts one system
 * notification built from the comment entries that the user's settings allow. Control runs from
 * onHandleIntent through handleNewNotifications and showCommentNotifications to one of three
 * builders. The builders share createBaseBuilder for common styling and the dismiss broadcast, and
 * two of them use createOpenIntent for the tap action. Every network call blocks on a Volley
 * RequestFuture, which works because IntentService runs onHandleIntent on its own worker thread.
 * The notification is always posted under id 3, so each run replaces the one shown before.
 */
package video.lumi;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.support.v4.app.NotificationCompat.Style;
import android.text.Html;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import video.lumi.activity.swipe.MainActivity;
import video.lumi.activity.swipe.SocialActivity;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.LumiNotification;
import video.lumi.api.data.LumiNotification.CommentNotification;
import video.lumi.api.data.LumiNotification.CommentNotification.Source;
import video.lumi.api.data.User;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.FollowsRequest.FollowsResult;
import video.lumi.api.requests.NotificationsRequest;
import video.lumi.preferences.LumiPreferences;
import video.lumi.utils.NotificationUtils;
import video.lumi.utils.Resources;

public class SyncNotificationService extends IntentService {

    private static final String TAG = "SyncNotificationService";

    public SyncNotificationService() {
        // IntentService uses this name for its worker thread.
        super("SyncNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LumiPreferences settings;

        settings = LumiPreferences.getInstance(this);
        LumiApi api = LumiApplication.getApplicationInstance().createApi();

        // The future is passed as both the success listener and the error listener, so get()
        // either returns the parsed list or throws an ExecutionException that wraps the Volley
        // error.
        RequestFuture<List<LumiNotification>> future = RequestFuture.newFuture();
        NotificationsRequest.invalidateCache();
        api.getNotifications(future, future);

        try {
            // Waits at most 30 seconds. The catch also receives the InterruptedException and
            // ExecutionException that the follow fetch in showCommentNotifications lets through,
            // so such a failure ends the run after the unread flag and the broadcast may already
            // have been set and sent.
            handleNewNotifications(api, future.get(30, TimeUnit.SECONDS), settings);

        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            Log.e(TAG, "Failed to get new notifications.");
        }
    }

    private void handleNewNotifications(@NonNull LumiApi api, @NonNull List<LumiNotification> notifications, @NonNull LumiPreferences settings) throws InterruptedException, ExecutionException {
        Date lastNotification = settings.getLastNotificationDate();

        // Remove already seen notifications
        List<LumiNotification> newNotificationList = new ArrayList<>(notifications.size());
        // Assumes the list is ordered newest first, because the loop stops at the first entry that
        // is not strictly newer than the stored date. For example, with a stored date of 10:00 and
        // entries at 10:05, 10:02, 09:58 and 10:07, it keeps 10:05 and 10:02 and never reaches
        // 10:07. An entry whose date equals the stored date counts as already seen.
        for (LumiNotification n : notifications) {
            if (lastNotification.compareTo(n.date) < 0) {
                newNotificationList.add(n);
            } else {
                break;
            }
        }

        // The stored last-notification date is not advanced here. The date of the first shown
        // entry goes into the dismiss intent built by createBaseBuilder instead.
        if (!newNotificationList.isEmpty()) {
            // Set in the settings that we have new notifications
            settings.setHasUnreadNotifications(true);
            // Lets an open notifications drawer refresh its list.
            sendBroadcast(new Intent("done.lumi.SyncNotifications"), "done.lumi.permission.SYNC_NOTIFICATIONS_PERMISSION");

            // Notify appropriately all comment notifications.
            List<CommentNotification> commentList = new ArrayList<>(newNotificationList.size());
            for (LumiNotification n : newNotificationList) {
                if (n.action == LumiNotification.Action.COMMENT) {
                    // The cast relies on every entry whose action is COMMENT being a
                    // CommentNotification instance. Otherwise it throws ClassCastException, which
                    // the catch in onHandleIntent does not handle.
                    commentList.add((CommentNotification) n);
                }
            }

            // Create analytics event
            Analytics.event(LumiApplication.getApplicationInstance().getTertiaryTracker(),
                Category.Notifications, Action.NotificationCommentReceived,
                String.valueOf(notifications.size()), 1L).send();

            // Also runs when no comment entries were found. In that case the follow list is still
            // fetched, the filter yields an empty list, and nothing is posted.
            showCommentNotifications(api, commentList);
        }
    }

    private void showCommentNotifications(@NonNull LumiApi api, @NonNull List<CommentNotification> origCommentList) throws InterruptedException, ExecutionException {
        // The follow list is fetched once and reused, both for the ONLY_FRIENDS filter and for
        // choosing which activity a tap opens.
        List<User> followedUsers = fetchFollows(api);
        List<CommentNotification> commentList = filterByPreferences(origCommentList, followedUsers);
        if (!commentList.isEmpty()) {
            Notification notification;
            // One entry gets a detailed single notification. Several entries from one user are
            // grouped under that user. Mixed users get a generic inbox summary. For example, three
            // comments by the same user take the grouped branch, while two by different users take
            // the inbox branch.
            if (commentList.size() == 1) {
                notification = buildSingleNotification(api, commentList.get(0), followedUsers);

            } else if (allFromSameUser(commentList)) {
                notification = buildGroupedNotification(api, commentList, followedUsers);
            } else {
                notification = buildInboxNotification(api, commentList);
            }

            // Create analytics event
            Analytics.event(LumiApplication.getApplicationInstance().getTertiaryTracker(),
                Category.Notifications, Action.NotificationCommentDisplayed,
                String.valueOf(commentList.size()), 1L).send();

            // Notify
            NotificationUtils.getNotificationManager(this).notify(3, notification);
        }
    }

    @NonNull
    private List<User> fetchFollows(@NonNull LumiApi api) throws InterruptedException, ExecutionException {
        RequestFuture<FollowsResult> future = RequestFuture.newFuture();
        api.getFollows(UserRef.SELF, future, future);
        // get() has no timeout here, unlike the other fetches in this service, so the worker waits
        // until Volley delivers a result or an error.
        return future.get().following;
    }

    @NonNull
    private List<CommentNotification> filterByPreferences(@NonNull List<CommentNotification> srcCommentList, @NonNull List<User> followedUsers) {
        LumiPreferences settings = LumiPreferences.getInstance(this);

        boolean isDisplayable;
        List<CommentNotification> dstCommentList = new ArrayList<>(srcCommentList.size());
        // Each source maps to its own setting. LIKE and COMMENT use a three-way setting, where
        // ONLY_FRIENDS keeps an entry only if its user equals a followed user. FOLLOWING uses an
        // on/off flag. Any other source is dropped. Presetting isDisplayable to false hides an
        // entry when the setting matches none of the three cases.
        for (CommentNotification n : srcCommentList) {
            switch (n.source) {
                case LIKE:
                    isDisplayable = false;
                    switch (settings.getLikeNotificationSetting()) {
                        case EVERYONE:
                            isDisplayable = true;
                            break;

                        case NEVER:
                            isDisplayable = false;
                            break;

                        case ONLY_FRIENDS:
                            isDisplayable = followedUsers.contains(n.user);
                            break;
                    }
                    break;

                case COMMENT:
                    isDisplayable = false;

                    switch (settings.getCommentNotificationSetting()) {
                        case EVERYONE:
                            isDisplayable = true;
                            break;

                        case NEVER:
                            isDisplayable = false;
                            break;

                        case ONLY_FRIENDS:
                            isDisplayable = followedUsers.contains(n.user);
                            break;
                    }
                    break;

                case FOLLOWING:
                    isDisplayable = settings.isFollowingNotificationsEnabled();
                    break;

                default:
                    isDisplayable = false;
                    break;
            }
            if (isDisplayable) {
                dstCommentList.add(n);
            }
        }
        return dstCommentList;
    }

    private boolean allFromSameUser(@NonNull List<CommentNotification> notificationList) {
        boolean allFromSameUser = true;
        // get(0) requires a non-empty list. The caller guarantees this because it only reaches
        // this method when there is more than one entry.
        CommentNotification commentNotification = notificationList.get(0);
        User user = commentNotification.user;
        // The first element is compared with itself, which always matches. The loop then stops at
        // the first user that differs according to User.equals.
        for (CommentNotification n : notificationList) {
            if (!n.user.equals(user)) {
                allFromSameUser = false;
                break;
            }
        }
        return allFromSameUser;
    }

    @NonNull
    private Notification buildSingleNotification(@NonNull LumiApi api, @NonNull CommentNotification notification, @NonNull List<User> followedUsers) {
        String contentTitle;
        String contentText;
        boolean userFollowed = followedUsers.contains(notification.user);
        // The tap opens SocialActivity when the entry's source is FOLLOWING or its author is
        // followed, and MainActivity otherwise.
        boolean isFollowedNotification = notification.source == Source.FOLLOWING || userFollowed;
        Style style;

        // Since the filter only passes LIKE, COMMENT and FOLLOWING, the default branch handles
        // FOLLOWING entries here.
        switch (notification.source) {
            case LIKE:
                contentTitle = notification.user.name;
                contentText = getString(R.string.notification_comment_content_text_like, notification.comment);
                style = new NotificationCompat.InboxStyle()
                                .addLine(Html.fromHtml(getString(R.string.notification_comment_content_inbox_like, notification.comment)))
                                .addLine(getString(R.string.notification_comment_content_inbox_by_story, notification.pageTitle));
                break;

            case COMMENT:
                contentTitle = getString(R.string.notification_comment_content_title_comment, notification.pageTitle);
                contentText = getString(R.string.notification_comment_content_text_comment_subject, notification.user.name);
                style = new NotificationCompat.BigTextStyle()
                                .bigText(Html.fromHtml(getString(R.string.notification_comment_content_text_comment, notification.user.name, notification.comment)));
                break;

            default:
                contentTitle = notification.user.name;
                contentText = getString(R.string.notification_comment_content_text_by_story, notification.pageTitle);
                style = new NotificationCompat.InboxStyle()
                                .addLine(Html.fromHtml(getString(R.string.notification_comment_content_inbox_follow, notification.pageTitle)))
                                .addLine(notification.comment);
                break;
        }

        // The large icon and the content intent can both be null. fetchStoryImage returns null
        // when no image was loaded, and createOpenIntent returns null when the brick cannot be
        // fetched.
        return createBaseBuilder(notification.date)
                .setLargeIcon(fetchStoryImage(api, notification))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(createOpenIntent(api, notification, isFollowedNotification))
                .setStyle(style)
                .build();
    }

    @NonNull
    private Notification buildGroupedNotification(@NonNull LumiApi api, @NonNull List<CommentNotification> notificationList, @NonNull List<User> followedUsers) {
        // Copied from above as we assume all the notification are from the same user
        CommentNotification commentNotification = notificationList.get(0);
        // Follow status and the open target come from the first entry only. The user is shared by
        // all entries, but the FOLLOWING check still depends on that one entry's source.
        boolean userFollowed = followedUsers.contains(commentNotification.user);
        boolean isFollowedNotification = commentNotification.source == Source.FOLLOWING || userFollowed;

        // Shows at most three lines. With five entries, three lines are added and the summary
        // reports the remaining 2.
        int notificationsToDisplay = Math.min(3, notificationList.size());
        InboxStyle style = new InboxStyle();

        for (CommentNotification notification : notificationList.subList(0, notificationsToDisplay)) {
            style.addLine(Html.fromHtml(getString(R.string.notification_comment_content_inbox_follow, notification.pageTitle)));
        }

        int remainingNotifications = notificationList.size() - notificationsToDisplay;
        if (remainingNotifications > 0) {
            style.setSummaryText(getString(R.string.notification_comment_content_inbox_remaining, remainingNotifications));
        }

        // Unlike the single notification, the icon is always the user's avatar, with no fallback
        // to a story image.
        return createBaseBuilder(commentNotification.date)
                .setLargeIcon(NotificationUtils.loadScaledAvatar(api, this, notificationList.get(0).user.id))
                .setContentTitle(notificationList.get(0).user.name)
                .setContentText(getString(R.string.notification_comment_content_title_grouped, notificationList.size()))
                .setContentIntent(createOpenIntent(api, notificationList.get(0), isFollowedNotification))
                .setStyle(style)
                .build();
    }

    /**
     * There is no large icon, and the tap always targets MainActivity, because createContentIntent
     * passes false for the followed flag.
     */
    @NonNull
    private Notification buildInboxNotification(@NonNull LumiApi api, @NonNull List<CommentNotification> notificationList) {
        InboxStyle style = new InboxStyle();

        int notificationsToDisplay = Math.min(3, notificationList.size());
        for (CommentNotification notification : notificationList.subList(0, notificationsToDisplay)) {
            style.addLine(Html.fromHtml(getString(R.string.notification_comment_content_inbox_general, notification.pageTitle)));
        }

        int remainingNotifications = notificationList.size() - notificationsToDisplay;
        if (remainingNotifications > 0) {
            style.setSummaryText(getString(R.string.notification_comment_content_inbox_remaining, remainingNotifications));
        }

        return createBaseBuilder(notificationList.get(0).date)
            .setContentTitle(getString(R.string.notification_comment_content_title_grouped, notificationList.size()))
            .setContentIntent(createContentIntent(api, notificationList.get(0)))
            .setStyle(style)
            .build();
    }

    @Nullable
    private Bitmap fetchStoryImage(@NonNull LumiApi api, @NonNull CommentNotification commentNotification) {
        Bitmap storyImage = null;
        Bitmap avatarImage = NotificationUtils.loadScaledAvatar(api, this, commentNotification.user.id);
        // A story image is requested only when no avatar could be loaded and the page has an image
        // URL.
        if (avatarImage == null && commentNotification.pageImageUrl != null) {
            RequestFuture<Bitmap> bitmapFuture = RequestFuture.newFuture();
            api.loadImage(commentNotification.pageImageUrl, bitmapFuture, bitmapFuture);

            try {
                // get() has no timeout. Interruption or a request error is logged, and the method
                // then returns null.
                storyImage = bitmapFuture.get();
            } catch (InterruptedException | ExecutionException e) {
                Log.w(TAG, "Cannot fetch story image.", e);
                storyImage = null;
            }
        }
        return storyImage;
    }

    @Nullable
    private PendingIntent createContentIntent(@NonNull LumiApi api, @NonNull CommentNotification notification) {
        return createOpenIntent(api, notification, false);
    }

    @Nullable
    private PendingIntent createOpenIntent(@NonNull LumiApi api, @NonNull CommentNotification notification, boolean isFollowedNotification) {
        PendingIntent pendingIntent = null;
        Intent intent;
        Bundle bundle = new Bundle();

        // Blocks for up to 30 seconds per built notification. The brick is the only payload the
        // opened activity receives.
        Brick brick = fetchBrick(api, notification.pageId);

        // If we can get the related brick, do it, otherwise do nothing
        if (brick != null) {
            bundle.putParcelable("brick", brick);

            if (isFollowedNotification) {
                intent = new Intent(this, SocialActivity.class);
                intent.setAction("done.lumi.activity.swipe.SocialActivity.OPEN_COMMENT_NOTIFICATION");
            } else {
                intent = new Intent(this, MainActivity.class);
                intent.setAction("video.lumi.activity.swipe.MainActivity.ACTION_OPEN_COMMENT_NOTIFICATION");
            }

            // The brick is put under the key "brick" inside a Bundle, and that Bundle is itself
            // stored as the extra "brick", so the receiving activity has to unwrap two levels.
            intent.putExtra("brick", bundle);
            // With request code 0 and FLAG_UPDATE_CURRENT, intents that target the same activity
            // and action share one PendingIntent, and building a new one replaces the extras of
            // the older one.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @Nullable
    private Brick fetchBrick(@NonNull LumiApi api, @NonNull String brickId) {
        RequestFuture<Brick> brickFuture = RequestFuture.newFuture();
        api.getBrick(brickId, brickFuture, brickFuture);
        Brick brick;
        try {
            // On timeout or failure, null is returned and the caller creates no tap action.
            brick = brickFuture.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            brick = null;
            Log.e(TAG, "Failed to get a notification brick.");
        }
        return brick;
    }


    @NonNull
    private NotificationCompat.Builder createBaseBuilder(@NonNull Date date) {
        // The shown time is the moment of building, not the entry's date. That date only travels
        // in the dismiss intent.
        long currentTime = System.currentTimeMillis();

        Intent intent = new Intent(this, SyncNotificationReceiver.class);
        intent.putExtra("last_notification_date", date);
        intent.setAction("done.lumi.CommentNotificationDismissed");
        // Request code 0 with FLAG_UPDATE_CURRENT means each build overwrites the date extra in
        // the shared dismiss PendingIntent.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification when it is tapped. The delete intent fires when
        // the user dismisses it.
        return new NotificationCompat.Builder(this)
                .setColor(Resources.getColor(this, R.color.brand_primary))
                .setSmallIcon(R.drawable.status_icon)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setWhen(currentTime)
                .setDeleteIntent(deleteIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);
    }
}
