/*
 * Orders and launches share targets for a brick. A fixed table ranks known app packages. A
 * comparator sorts resolved activities by that rank and then by label, and queryExportedActivities
 * supplies the list to sort. shareTo builds an intent tailored to the chosen package and starts
 * that exact activity. For Twitter it also picks a tweet from the brick's reactions to reference,
 * preferring verified authors or a given screen name.
 */
package video.lumi.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import video.lumi.R;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;

public final class ShareApps {
    /**
     * Maps a package name to a rank. Higher ranks sort earlier, and packages not listed rank 0,
     * below all of these.
     */
    static final Map<String, Integer> sharePriorities = new HashMap<>();

    static {
        sharePriorities.put("com.facebook.katana", 7);
        sharePriorities.put("com.twitter.android", 6);
        sharePriorities.put("com.google.android.apps.plus", 5);
        sharePriorities.put("com.google.android.gm", 4);
        sharePriorities.put("com.google.android.apps.inbox", 4);
        sharePriorities.put("com.android.email", 4);
        sharePriorities.put("com.microsoft.office.outlook", 4);
        sharePriorities.put("com.yahoo.mobile.client.android.mail", 4);
        sharePriorities.put("ru.mail.mailapp", 4);
        sharePriorities.put("com.whatsapp", 3);
        sharePriorities.put("com.google.android.apps.messaging", 2);
        sharePriorities.put("com.android.mms", 2);
        sharePriorities.put("com.tumblr", 1);
    }

    public static Comparator<ResolveInfo> priorityComparator(PackageManager pm) {
        // Meant for sorting the list from queryExportedActivities. The PackageManager is only
        // needed to read labels when ranks tie.
        return (o1, o2) -> compareApps(pm, o1, o2);
    }

    private static int compareApps(PackageManager pm, ResolveInfo o1, ResolveInfo o2) {
        String pkg1 = o1.activityInfo.packageName;
        String pkg2 = o2.activityInfo.packageName;

        int prio1 = sharePriorities.containsKey(pkg1) ? sharePriorities.get(pkg1) : 0;
        int prio2 = sharePriorities.containsKey(pkg2) ? sharePriorities.get(pkg2) : 0;

        // Subtracting the first rank from the second puts higher ranks first. For example, Gmail
        // (4) against WhatsApp (3) gives 3 - 4 = -1, so Gmail comes first. Ranks run 0 to 7, so
        // the subtraction cannot overflow.
        final int dn = prio2 - prio1; // decreasing

        if (dn != 0) {
            return dn;
        } else {
            // Labels are loaded only for equal ranks, such as two unlisted apps or two mail apps.
            // These then sort alphabetically, ignoring case.
            final String n1 = o1.loadLabel(pm).toString();
            final String n2 = o2.loadLabel(pm).toString();
            return n1.compareToIgnoreCase(n2); // ascending
        }
    }


    public static List<ResolveInfo> queryExportedActivities(Context ctx, Intent intent) {
        // Flags 0 requests no extra match options such as MATCH_DEFAULT_ONLY.
        final List<ResolveInfo> ris = ctx.getPackageManager().queryIntentActivities(intent, 0);
        final List<ResolveInfo> filtered = new ArrayList<>(ris.size());

        for (ResolveInfo ri : ris) {
            // Only exported activities can be started by another app, and shareTo starts the
            // chosen one by explicit component.
            if (ri.activityInfo.exported) {
                filtered.add(ri);
            }
        }

        return filtered;
    }

    public static void shareTo(Context ctx, Brick b, ActivityInfo ai) {
        final String pkg = ai.packageName;
        final String url = Sharing.getShareUrl(b);

        // Built from the chosen activity so the intent goes straight to it, with no chooser.
        ComponentName cm = new ComponentName(ai.packageName, ai.name);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        switch (pkg) {
            case "com.twitter.android": // Twitter app
                final String tweetUrl = getDefaultTweetUrl(b);
                // The tweet gets one hashtag and, when a suitable tweet exists among the
                // reactions, that tweet's URL. Otherwise tweetUrl is null and TweetBuilder leaves
                // it out.
                String message = TweetBuilder.buildTweet(b.getTitle(), url, Sharing.getTopicHashtags(b, 1), tweetUrl);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");
                break;

            case "com.facebook.katana": // Facebook app
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.setType("text/plain");
                break;

            case "video.lumi":
                // Sharing to this app itself passes only the brick id under the discover key, with
                // no text.
                intent.putExtra("video.lumi.intent.extra.DISCOVER_HASH", b.getId());
                intent.setType("text/plain");
                break;

            case "com.android.email": // GMail / AOSP emails app
            case "com.google.android.gm":
                // These mail apps get an HTML body converted to styled text. Inbox, below, gets
                // plain text from a different resource.
                final String htmlText = ctx.getString(R.string.brick_share_at_email_html, url, b.getTitle());
                final String subject1 = ctx.getString(R.string.brick_share_at_email_subject);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject1);
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
                intent.setType("text/html");
                break;

            case "com.google.android.apps.inbox": // Inbox email app
                final String text = ctx.getString(R.string.brick_share_at_email_text, b.getTitle(), url);
                final String subject = ctx.getString(R.string.brick_share_at_email_subject);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                break;

            case "com.whatsapp":
                final String shareMessage = ctx.getString(R.string.whatsapp_message, b.getTitle(), url);
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                intent.setType("text/plain");
                break;

            default:
                // Replaces the intent built so far with the generic brick share intent. The flags,
                // category and component set below still apply to it.
                intent = Sharing.buildBrickShareIntent(ctx, b);
        }

        // setFlags replaces any flags the generic intent carried, so only this one remains.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cm);
        ctx.startActivity(intent);
    }

    private static Reaction findReactionByUser(Brick b, String twitterScreenName) {
        final List<Reaction> reactions = b.getReactions();

        if (reactions == null) {
            return null;
        }

        for (Reaction r : reactions) {
            // Only a reaction with both a matching screen name and a tweet id can yield a tweet
            // URL.
            final boolean userMatch = (r.user.twitterScreenName != null) && (r.user.twitterScreenName.equals(twitterScreenName));
            final boolean hasTwitterId = (r.twitterId != null);

            if (hasTwitterId && userMatch) {
                return r;
            }
        }

        return null;
    }


    /**
     * Finds best original tweet to reply to.
     *
     * @param b                  brick
     * @param twitterScreenName optional user filter
     * @return URL of the tweet, or null if there is none
     */
    public static String getTweetUrl(final Brick b, final String twitterScreenName) {
        Reaction best = null;
        final List<Reaction> reactions = b.getReactions();

        if (reactions == null) {
            return null;
        }

        // Without a screen name, the best reaction is chosen among external Twitter reactions that
        // carry a tweet id.
        if (twitterScreenName == null) {
            final List<Reaction> candidates = new ArrayList<>();

            for (Reaction r : reactions) {
                if (r.user.source == User.Source.REACTION_EXTERNAL_TWITTER && (r.twitterId != null)) {
                    candidates.add(r);
                }
            }

            // let verified users be ahead
            Collections.sort(candidates, (r1, r2) -> compareVerified(r1, r2));

            // Every candidate already has a tweet id, so this takes the first one. That is a
            // verified author whenever any candidate is verified, and the stable sort keeps
            // reaction order among equals.
            for (Reaction r : candidates) {
                if (r.twitterId != null) {
                    best = r;
                    break;
                }
            }
        } else {
            // With a screen name, only that user's reaction counts, whatever its source.
            best = findReactionByUser(b, twitterScreenName);
        }

        final String tweetUrl;
        if (best != null) {
            // Built from the chosen reaction's screen name and tweet id.
            tweetUrl = "https://twitter.com/" + best.user.twitterScreenName + "/status/" + best.twitterId;
        } else {
            tweetUrl = null;
        }

        return tweetUrl;
    }

    /**
     * Sort key for verified-first order. A verified reaction against an unverified one gives 0 - 1
     * = -1, so the verified one sorts ahead.
     */
    private static int compareVerified(Reaction r1, Reaction r2) {
        final int v1 = r1.user.verified ? 1 : 0;
        final int v2 = r2.user.verified ? 1 : 0;
        return v2 - v1;
    }

    public static String getDefaultTweetUrl(Brick b) {
        // Used by shareTo for Twitter, with no user filter.
        return getTweetUrl(b, null);
    }
}
