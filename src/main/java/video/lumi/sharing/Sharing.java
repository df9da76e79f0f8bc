/*
 * Builds share, email and SMS intents for bricks, profiles, invitations and feedback, and logs
 * each share. Share paths build a plain-text ACTION_SEND intent and open it through a titled
 * chooser. Direct email and SMS paths build ACTION_SENDTO intents and start them only when some
 * app can handle them. logShare records an analytics event and, for brick shares, also a
 * page-shared event in the recommendations tracker. Brick text is composed from the title, the
 * first topic as a hashtag, and the share URL.
 */
package video.lumi.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import video.lumi.LumiApplication;
import video.lumi.LumiTextUtils;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Topic;
import video.lumi.profile.ProfileManager;
import video.lumi.usage.PageSharedEvent;

public class Sharing {

    private static void startChooser(final Activity activity, final Intent intent) {
        // The chooser makes the user pick an app each time and shows a localized title.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
    }

    /**
     * Extras are added after the text and subject, so a key equal to one of those overwrites it.
     */
    public static void shareText(final Activity activity, final String shareText, final String shareTitle, final Map<String, String> extras) {
        final Intent shareIntent = buildShareIntent(shareText, shareTitle, extras);
        startChooser(activity, shareIntent);
    }

    public static void shareBrick(Activity activity, final Brick brick, String customTitleType) {
        final Intent shareIntent = buildBrickShareIntent(activity, brick);
        startChooser(activity, shareIntent);

        // Logged as soon as the chooser opens, whether or not the user finishes sharing.
        logShare(Analytics.Category.Social, Analytics.Action.ShareInvoked, customTitleType, brick);
    }

    public static void shareProfile(
            Activity activity,
            final boolean currentUser,
            final String displayName,
            final String defaultDisplayName,
            final String url
    ) {
        // A null or empty display name falls back to the default. The resulting name is used only
        // in the other-user strings.
        final String name = displayName != null && !displayName.isEmpty() ? displayName : defaultDisplayName;
        final String shareTitle;
        final String shareText;

        if (currentUser) {
            shareTitle = activity.getString(R.string.profile_share_me_title);
            // The own-profile strings take only the URL.
            shareText = activity.getString(R.string.profile_share_me_text, url);
        } else {
            shareTitle = activity.getString(R.string.profile_share_other_title, name);
            shareText = activity.getString(R.string.profile_share_other_text, name, url);
        }

        final Intent shareIntent = buildShareIntent(shareText, shareTitle, null);

        startChooser(activity, shareIntent);

        // No brick is passed, so only the analytics event is sent.
        logShare(Analytics.Category.Social, Analytics.Action.ShareProfileInvoked,
                currentUser ? "me" : "not me", null);
    }

    public static String getShareMessage(Context ctx, String url) {
        return ctx.getString(R.string.base_share_text, url);
    }

    public static void logShare(Analytics.Category category, Analytics.Action action, String customTitleType, Brick brick) {
        // The event value is always 1, so totals count share actions.
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), category, action, customTitleType).setValue(1L).send();

        // Profile shares pass null and skip the recommendations event.
        if (brick != null) {
            final PageSharedEvent event = new PageSharedEvent(brick.getId());
            LumiApplication.getApplicationInstance().getRecsAnalytics().track(event);
        }
    }

    private static Intent buildShareIntent(final String shareText, final String shareTitle, final Map<String, String> extras) {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);

        // A null map adds nothing beyond the text and subject.
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                shareIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        shareIntent.setType("text/plain");
        return shareIntent;
    }

    public static Intent buildBrickShareIntent(final Context ctx, final Brick b) {
        final String shareText = buildShareText(b);
        final String shareTitle = getBrickShareTitle(ctx, b);
        final Map<String, String> extras = new HashMap<>();
        // Carries the brick id under the same discover key that shareTo uses for this app's own
        // package.
        extras.put("video.lumi.intent.extra.DISCOVER_HASH", b.getId());
        return buildShareIntent(shareText, shareTitle, extras);
    }

    public static void sendFeedback(final Activity activity) {
        // Feedback without a brick leaves out the current story line.
        emailFeedback(activity, null);
    }

    public static void emailFeedback(final Activity activity, final Brick brick) {
        final String to = activity.getString(R.string.feedback_email_to);
        final String subject = activity.getString(R.string.feedback_email_subject);
        sendEmail(activity, to, subject, buildFeedbackBody(brick));
    }

    private static String buildFeedbackBody(final Brick brick) {
        final String appVersion = "3.0.3";
        final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";

        final String androidVersion = Build.VERSION.RELEASE;
        // String.valueOf gives "null" when no profile is loaded; otherwise it gives the profile
        // object's string form.
        final String userId = String.valueOf(ProfileManager.loadCurrentProfile(LumiApplication.getContext()));

        String currentBrick = "";

        if (brick != null) {
            currentBrick = "\nCurrent story: " + brick.getUrl();
        }

        // Leading blank lines leave room for the user to type above the device details block.
        return "\n\n\n==============================\nLumi for Android Version: " + appVersion
                + "\nDevice: " + deviceInfo
                + "\nAndroid version: " + androidVersion +
                "\nUser ID: " + userId +
                currentBrick;
    }

    public static String getShareAttribution(Context ctx, String shareInstruction, String provider) {
        // The resource receives the provider first and the instruction second.
        return String.format(ctx.getString(R.string.share_attribution), provider, shareInstruction);
    }

    private static String buildShareText(final Brick b) {
        final String title = b.getTitle();
        final String url = getShareUrl(b);

        // Example: title "Rain" with first topic "new york" gives the title in curly quotes, a
        // space and a newline, then "#NewYork" followed by a space and the URL. With no topics,
        // the second line starts with a space.
        return "“" + title + "” \n" +
                getTopicHashtags(b, 1) + " " + url;
    }

    private static String getBrickShareTitle(final Context ctx, final Brick b) {
        return ctx.getString(R.string.brick_share_title, b.getTitle());
    }

    public static String getTopicHashtags(final Brick b, final int limit) {
        List<Topic> topicsToShare = b.getTopics();

        // Keeps only the first limit topics, in their given order. A limit of 1 yields at most one
        // hashtag.
        if (topicsToShare.size() > limit) {
            topicsToShare = topicsToShare.subList(0, limit);
        }

        final List<String> hashtags = new ArrayList<>(topicsToShare.size());

        for (Topic topic : topicsToShare) {
            String hashtag = topic.getDisplayName();
            hashtag = toHashtag(hashtag);
            hashtags.add(hashtag);
        }

        // Joined with single spaces; a brick with no topics gives an empty string.
        return TextUtils.join(" ", hashtags);
    }

    public static void shareBrickByEmail(Activity activity, String email, Brick brick) {
        final String subject = activity.getString(R.string.brick_share_at_email_subject);
        // The share URL is the second format argument, after the title.
        final String text = getShareUrl(brick);
        final String formatted = activity.getString(R.string.brick_share_at_email_text, brick.getTitle(), text);

        sendEmail(activity, email, subject, formatted);

        logShare(Analytics.Category.Social, Analytics.Action.ShareAtInvoked, "email", brick);
    }

    public static void shareBrickBySms(Activity activity, String phone, Brick brick) {
        sendSms(activity, phone, buildSmsBody(activity, brick));

        logShare(Analytics.Category.Social, Analytics.Action.ShareAtInvoked, "sms", brick);
    }

    private static String buildSmsBody(Context context, Brick brick) {
        // The title goes through ellipsize with a limit of 48 before it enters the message.
        final String title = LumiTextUtils.ellipsize(brick.getTitle(), 48);
        final String url = getShareUrl(brick);
        return String.format(context.getString(R.string.brick_share_at_sms_text), title, url);
    }

    public static void sendEmail(Activity activity, String email, String subject, CharSequence text) {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.setType("text/html");
        emailIntent.setData(Uri.parse("mailto:" + email));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Starting an intent that no app resolves would throw. Without an email app nothing
        // happens, and the caller is not told.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(emailIntent);
        }
    }

    public static void sendSms(Activity activity, String phoneNumber, String text) {
        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setType("text/plain");
        smsIntent.setData(Uri.parse("smsto:" + phoneNumber));
        // The smsto URI addresses the number, and the message goes in the sms_body extra.
        smsIntent.putExtra("sms_body", text);

        // Same guard as sendEmail: with no handler, the call silently does nothing.
        if (smsIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(smsIntent);
        }
    }

    private static String toHashtag(String word) {
        // Example: "new york" splits into "new" and "york" and becomes "#NewYork"; an empty name
        // gives just "#".
        final String[] parts = word.split(" ");
        String hashtag = "";

        for (String s : parts) {
            // A leading or doubled space leaves an empty part, which adds nothing.
            if (s.isEmpty()) {
                continue;
            }
            // Only the first letter of each word is upper-cased, using a fixed locale so the
            // result does not vary with device language. The rest of the word keeps its case.
            hashtag += s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
        }

        return "#" + hashtag;
    }

    public static String getShareUrl(Brick brick) {
        // Share texts in this class and in ShareApps read the brick URL through this method.
        return brick.getLumiUrl();
    }
}
