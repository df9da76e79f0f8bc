/*
 * Sends app invitations three ways: a chooser with a plain-text message, a personal email
 * assembled as HTML, or an SMS. The SMS wording depends on whether the user has a visible account.
 * Each path builds its message from string resources, hands delivery to the system chooser or the
 * Sharing helpers, and then logs an analytics event.
 */
package video.lumi.sharing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.auth.LumiAuth;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.utils.AndroidProfileUtils;

public class Inviting extends Sharing {
    public static void inviteFriends(final Activity activity, final Analytics.Category category) {
        final Intent sendIntent = new Intent();
        final String msg = activity.getString(R.string.inviting_message);
        final String subject = activity.getString(R.string.inviting_subject);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("text/plain");

        // The label is this app's package name. The event is sent before the chooser opens, so it
        // counts invitations started, not finished.
        Analytics.event(
                LumiApplication.getApplicationInstance().getTracker(),
                category,
                Analytics.Action.InvitePeople,
                activity.getPackageName()).send();

        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.inviting_chooser)));
    }

    public static void inviteByEmail(@NonNull final Activity activity, String recipientName, String email) {
        final Resources resources = activity.getResources();
        AndroidProfileUtils.AndroidProfile androidProfile = null;

        // The device profile is read only with contacts permission. Without it, the sender name
        // falls back to an empty string.
        final boolean allowUseContacts = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        if (allowUseContacts) {
            androidProfile = AndroidProfileUtils.getProfile(activity);
        }

        // Anonymous users get no account line in the message.
        boolean showAccount = !ProfilePreferences.getInstance(activity).isAnonymous();

        final String senderName = (androidProfile != null && androidProfile.getName() != null) ? androidProfile.getName() : "";

        String recentBricksList = "";

        final SavedSyncDb db = LumiApplication.getApplicationInstance().getSavedSyncDb();

        if (db != null) {
            // Asks for three saved bricks. The list section appears only when all three come back,
            // so a user with fewer gets no list at all.
            final List<Brick> bricks = db.loadBricks(3, null);

            if (bricks.size() >= 3) {
                final StringBuilder builder = new StringBuilder();

                for (Brick b : bricks) {
                    // Each line is a bullet of the form dash, non-breaking space, title, space,
                    // URL, then a newline that later becomes a line break.
                    builder.append("-&nbsp;").append(b.getTitle()).append(' ').append(b.getLumiUrl()).append('\n');
                }

                recentBricksList = resources.getString(R.string.invite_extra_bricks, builder.toString());
            }
        }

        String connectedAccount = "";

        if (showAccount) {
            // Only runs for non-anonymous profiles.
            final String accountName = LumiAuth.getValidAccount(activity).getUsername(activity);
            connectedAccount = String.format(resources.getString(R.string.invite_connected_account), accountName);
        }

        final String subject = resources.getString(R.string.inviting_subject);
        final String pageUrl = resources.getString(R.string.brand_url);

        // The argument order must match the placeholders in the invite_message resource:
        // recipient, account line, brick list, brand URL, sender name.
        String text = String.format(resources.getString(R.string.invite_message), recipientName, connectedAccount, recentBricksList, pageUrl, senderName);
        // HTML collapses plain newlines, so they are turned into explicit breaks before
        // Html.fromHtml parses the text.
        final String htmlText = text.replaceAll("\n", "<br />");

        sendEmail(activity, email, subject, Html.fromHtml(htmlText));

        final LumiApplication application = LumiApplication.getApplicationInstance();
        // Logged after sendEmail returns, even when no email app handled the intent.
        Analytics.event(application.getTracker(), Analytics.Category.Virality, Analytics.Action.InvitePersonal, "email").setValue(1L).send();
    }

    public static void inviteBySms(@NonNull final Activity activity, String phoneNumber) {
        // The SMS resource pair chooses between a text with the account name and one without it.
        sendSms(activity, phoneNumber, getInviteText(activity, R.string.invite_sms_text, R.string.invite_sms_text_no_name));
        final LumiApplication application = LumiApplication.getApplicationInstance();
        Analytics.event(application.getTracker(), Analytics.Category.Virality, Analytics.Action.InvitePersonal, "sms").setValue(1L).send();
    }

    /**
     * Picks one of two string resources by the anonymity flag. The with-account resource receives
     * the username as its single format argument.
     */
    public static String getInviteText(@NonNull final Context context, final int withAccountText, final int withoutAccountText) {
        final boolean showAccount = !ProfilePreferences.getInstance(context).isAnonymous();
        String text;

        if (showAccount) {
            final String accountName = LumiAuth.getValidAccount(context).getUsername(context);
            text = context.getString(withAccountText, accountName);
        } else {
            text = context.getString(withoutAccountText);
        }

        return text;
    }
}
