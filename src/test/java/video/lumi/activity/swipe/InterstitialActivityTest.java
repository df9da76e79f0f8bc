/*
 * Drives the interstitial cards and dialogs of the main swipe reader. Each test primes counters in
 * LumiPreferences, ProfilePreferences or PopupPreferences, opens MainActivity as alice and swipes
 * so the rule can fire, then checks the text on screen. Card buttons are pressed through click,
 * which settles afterwards. When a card starts another screen, its pending for-result start is
 * answered through the shadow activity, and a congratulations step appears. Leaving a card must
 * show the next story, s2, and the preference the card changes is checked too.
 */
package video.lumi.activity.swipe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.FollowSuggestionsActivity;
import video.lumi.activity.RegisterAndBootstrapActivity;
import video.lumi.activity.SetupProfilePopupActivity;
import video.lumi.activity.TopicAddActivity;
import video.lumi.findfriends.InvitePopupActivity;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.PopupPreferences;
import video.lumi.preferences.ProfilePreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interstitial cards and dialogs of the swipe reader (J20): each comes when its counter rule
 * says so after a swipe, and is left through its buttons. A pushed card follows the current story.
 */
public class InterstitialActivityTest extends AppHarness {

    /**
     * This field is set by openAndLike or assigned directly, and every helper below reads it, so a
     * test must open MainActivity before calling them.
     */
    private MainActivity activity;

    @Test
    public void theFollowFriendsCardComesAtTheTwentyFifthCountAndLeadsToFollowSuggestions() {
        signIn("alice");
        // The like counter is primed so that the like from the swipe in openAndLike meets the
        // follow friends rule.
        for (int i = 0; i < 25; i++) preferences().notifyLiked();
        openAndLike();
        assertShows(R.string.fragment_popup_follow_friends_magic_action);

        ShadowActivity.IntentForResult started = clickForResult(R.id.popup_action_button);
        assertEquals(FollowSuggestionsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Feeding RESULT_OK back as the started screen's answer moves the card on to its
        // congratulations step.
        answer(started, Activity.RESULT_OK);
        assertShows(R.string.fragment_popup_follow_congratulations_continue);

        click(R.id.popup_continue_button);
        // Continue leaves the card for the next story, s2, because s1 was liked by the swipe.
        assertEquals("s2", currentBrickId(activity));
    }

    @Test
    public void theInviteCardComesAtTheSixtiethActionAndItsInviteLeadsToTheInvitePopup() {
        signIn("alice");
        for (int i = 0; i < 60; i++) preferences().notifyLiked();
        // Contacts read permission is granted up front; pressing find friends is then expected to
        // allow contact upload in the preferences.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        openAndLike();
        assertShows(R.string.fragment_invite_interstitial_find_friends);

        ShadowActivity.IntentForResult started = clickForResult(R.id.button_find_friends);
        assertEquals(InvitePopupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(preferences().isContactUploadAllowed());
        answer(started, Activity.RESULT_OK);
        assertShows(R.string.fragment_popup_invite_congratulations_continue);

        click(R.id.popup_continue_button);
        assertEquals("s2", currentBrickId(activity));
    }

    @Test
    public void theShareAppCardSharesAndItsLaterLeavesItForGood() {
        signIn("alice");
        // The share app card is primed through the brick fetch counter rather than through likes.
        for (int i = 0; i < 20; i++) preferences().markBricksFetched();
        openAndLike();
        assertShows(R.string.fragment_share_app_share);

        click(R.id.button_share_app);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // Sharing starts a chooser but keeps the card on screen; only Later leaves it and marks it
        // as shown.
        assertShows(R.string.fragment_share_app_share);

        click(R.id.button_share_app_later);
        assertEquals("s2", currentBrickId(activity));
        assertTrue(preferences().isShareAppShown());
    }

    @Test
    public void theConnectCardLeadsThroughTopicsToTheCongratulationsAndOn() {
        signIn("alice");
        // Two likes before the swipe prime the counter for the connect card.
        preferences().notifyLiked();
        preferences().notifyLiked();
        openAndLike();
        assertShows(R.string.popup_recommend_lumi_title);

        ShadowActivity.IntentForResult started = clickForResult(R.id.popup_topic_button);
        assertEquals(TopicAddActivity.class.getName(), started.intent.getComponent().getClassName());
        answer(started, Activity.RESULT_OK);
        assertShows(R.string.item_popup_congrats_improve);
        // Finishing the topics step moves the connect popup to stage 1 in PopupPreferences.
        assertEquals(1, PopupPreferences.getInstance(app).getConnectPopupStage());

        // alice follows bob and has no social app: the next step is the follow friends card
        click(R.id.improve);
        assertShows(R.string.fragment_popup_follow_friends_magic_action);
    }

    @Test
    public void theShareProfileCardSharesAndCanBeTurnedOff() {
        signIn("alice");
        // With no counters primed, the first like brings up the share profile card.
        openAndLike();
        assertShows(R.string.fragment_share_profile_swipeable_share);

        click(R.id.button_share_profile);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        click(R.id.chech_box_dont_show_again);
        // Ticking don't-show-again turns share profile off in PopupPreferences at once, before the
        // dismiss button is pressed.
        assertFalse(PopupPreferences.getInstance(app).isShareProfileEnabled());
        click(R.id.button_dismiss);
        assertEquals("s2", currentBrickId(activity));
    }

    @Test
    public void theTwitterExpiredDialogLogsInToTwitterAgain() {
        signIn("alice");
        // The profile is marked as having Twitter, and the swipe then brings up the expiry dialog.
        ProfilePreferences.getInstance(app).setHasTwitter(true);
        activity = open(MainActivity.class);
        swipe(activity, true);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_dialog_twitter_expiry_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // After the positive action settles, both the server record and the local preferences must
        // hold a Twitter token.
        settle();
        assertNotNull(server.store.userWhere("username", "alice").get("twitter"));
        assertNotNull(preferences().getTwitterToken());
    }

    @Test
    public void theSurveyDialogComesAfterFiveLaunchesAndOpensTheSurvey() {
        signIn("alice");
        // Five launches are recorded; the dialog is expected on the second swipe, not on the
        // first.
        for (int i = 0; i < 5; i++) ProfilePreferences.getInstance(app).onAppLaunched();
        activity = open(MainActivity.class);
        swipe(activity, true);
        assertNull(ShadowDialog.getLatestDialog());
        swipe(activity, true);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_survey_title), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent survey = nextStarted();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        // The survey link carries alice's user id of 1 as a query parameter.
        assertEquals("https://app.example/android-survey?userId=1", survey.getDataString());
        assertTrue(preferences().isSurveyShown());
    }

    @Test
    public void aNewInstantUserIsAskedToCompleteTheProfile() {
        open(RegisterAndBootstrapActivity.class);
        // A non-null started activity shows that registration and bootstrap of the new instant
        // user moved on to another screen.
        assertNotNull(AppHost.awaitStartedActivity(5000));
        LumiPreferences.getInstance(app).setOnboardingCompleted(true);
        // Forty-four likes and one dismissal prime the counters; the complete-profile popup is
        // expected on the second swipe.
        for (int i = 0; i < 44; i++) preferences().notifyLiked();
        preferences().notifyDismissed();
        openAndLike();
        swipe(activity, true);

        Intent popup = nextStarted();
        assertEquals(SetupProfilePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getBooleanExtra("CONFIRMATION_MODE", false));
        // Starting the popup clears its scheduled flag.
        assertFalse(preferences().isCompleteProfileScheduled());
    }

    private void openAndLike() {
        activity = open(MainActivity.class);
        swipe(activity, true);
    }

    private LumiPreferences preferences() {
        return LumiPreferences.getInstance(app);
    }

    private void assertShows(int text) {
        // The check passes only when the string is among the texts visible in the reader.
        assertTrue(AppHost.visibleTexts(activity).contains(activity.getString(text)));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private ShadowActivity.IntentForResult clickForResult(int id) {
        click(id);
        // Returns the next for-result start recorded after the click; if the click started
        // nothing, the value is null and callers fail on started.intent.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult started, int resultCode) {
        // The started intent is matched to deliver onActivityResult with no data, and settle then
        // lets the card react to it.
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        settle();
    }
}
