/*
 * Opens the Twitter tweet composer with prepared text for a personal invite, for a reply about a
 * brick, or for a brick share that tags a reactor, and records analytics events both at launch and
 * on return. Each flow starts the composer for a result under its own request code. The host
 * activity must pass its onActivityResult codes to onInviteActivityResult or
 * onTweetActivityResult, which log the "sent" events only for RESULT_OK and a matching code.
 */
package video.lumi.utils;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.LumiTextUtils;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;
import video.lumi.sharing.Inviting;
import video.lumi.sharing.ShareApps;
import video.lumi.sharing.Sharing;

public class TwitterUtils {

    /**
     * These request codes tell the composer results apart, so they must stay distinct from each
     * other and from any other request codes the host activity uses.
     */
    private static final int REQUEST_TWITTER_INVITE_SHARE = 100;
    private static final int REQUEST_TWITTER_REPLY_SHARE = 101;
    private static final int REQUEST_TWITTER_SHARE_AT = 102;

    public static void shareInviteViaTwitter(Activity activity, String twitterScreenName) {
        // The handle is joined to the invite text with no separator added here.
        final String inviteText = String.format("%s%s", "@" + twitterScreenName, Inviting.getInviteText(activity,
                2131165489, 2131165488));

        final TweetComposer.Builder builder = new TweetComposer.Builder(activity).text(inviteText);
        final Intent intent = builder.createIntent();
        activity.startActivityForResult(intent, REQUEST_TWITTER_INVITE_SHARE);

        // The launch is logged at once, whatever the user then does in the composer.
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Analytics.Category.ViralityClickIntentMeasurable,
                Analytics.Action.InvitePersonal,
                "twitter").setValue(1).send();
    }

    public static void onInviteActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_TWITTER_INVITE_SHARE && resultCode == Activity.RESULT_OK) {
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                    Analytics.Category.Virality,
                    Analytics.Action.InviteIndividual,
                    "twitter").setValue(1).send();
        }
    }

    public static void replyToBrickOnTwitter(Activity activity, String twitterScreenName, Brick brick) {
        final String ellipsizedTweet = LumiTextUtils.ellipsize(brick.getTitle(), 54);
        final String url = ShareApps.getTweetUrl(brick, twitterScreenName);
        // A missing tweet URL becomes an empty string, because formatting null would put the word
        // "null" into the tweet.
        launchTweetComposer(activity, REQUEST_TWITTER_REPLY_SHARE,
                activity.getString(2131165641, twitterScreenName,
                        ellipsizedTweet, Sharing.getShareUrl(brick), url != null ? url : ""));

        Sharing.logShare(Analytics.Category.Social, Analytics.Action.TweetReplyInvoked, "twitter", brick);
    }

    public static void shareAtUserOnTwitter(Activity activity, String twitterScreenName, Brick brick) {
        final String ellipsizedTweet = LumiTextUtils.ellipsize(brick.getTitle(), 39);
        final String topicHashtag = LumiTextUtils.truncate(Sharing.getTopicHashtags(brick, 1), 21);

        // Prefers the first Twitter reactor who is not registered
        User userToTag = null;
        final List<Reaction> twitterReactions = filterTwitterReactors(brick.getReactions());
        // Null only when the brick has no reaction list; an empty filtered list also leaves
        // userToTag null.
        if (twitterReactions != null) {
            // Keeps the first reactor, replaces it with the first unregistered one and stops
            // there: for reactors A registered, B unregistered and C unregistered the result is B,
            // and if all are registered it stays A.
            for (Reaction reaction : twitterReactions) {
                if (userToTag == null || !reaction.user.registered)
                    userToTag = reaction.user;

                if (!userToTag.registered) {
                    break;
                }
            }
        }

        // With no reactor to tag, a single space takes the place of the handle.
        launchTweetComposer(activity, REQUEST_TWITTER_SHARE_AT,
                activity.getString(2131165659, twitterScreenName,
                        ellipsizedTweet, topicHashtag, Sharing.getShareUrl(brick),
                        userToTag != null ? "@" + userToTag.twitterScreenName : " "));

        Sharing.logShare(Analytics.Category.Social, Analytics.Action.ShareAtInvoked, "twitter", brick);
    }

    private static List<Reaction> filterTwitterReactors(List<Reaction> allReactions) {
        // Null input gives null, while a list with no Twitter reactors gives an empty list.
        if (allReactions == null)
            return null;
        final List<Reaction> result = new ArrayList<>(allReactions.size());
        for (Reaction r : allReactions)
            if (r.user.source == User.Source.REACTION_EXTERNAL_TWITTER)
                result.add(r);
        return result;
    }

    private static void launchTweetComposer(Activity activity, int requestCode, String text) {
        activity.startActivityForResult(
                new TweetComposer.Builder(activity)
                        .text(text)
                        .createIntent(), requestCode);
    }

    public static void onTweetActivityResult(int requestCode, int resultCode) {
        // A cancelled composer logs nothing, and REQUEST_TWITTER_INVITE_SHARE is ignored here
        // because onInviteActivityResult handles it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TWITTER_REPLY_SHARE) {
                Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                        Analytics.Category.Social,
                        Analytics.Action.TweetReplySent,
                        "twitter").setValue(1).send();
            } else if (requestCode == REQUEST_TWITTER_SHARE_AT) {
                Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                        Analytics.Category.Social,
                        Analytics.Action.ShareAtSent,
                        "twitter").setValue(1).send();
            }
        }
    }
}
