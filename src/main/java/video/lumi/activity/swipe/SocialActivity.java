/*
 * Swipe reader for the social timeline. It supplies SocialBrickListCustomiser and, for an intent
 * with OPEN_COMMENT_NOTIFICATION, shows the notified brick first with its comments panel.
 */
package video.lumi.activity.swipe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import video.lumi.fragment.bricklist.BrickListCustomiser;
import video.lumi.fragment.bricklist.SocialBrickListCustomiser;

/**
 * The swipe reader of what the people the user follows liked and shared.
 */
public class SocialActivity extends InterstitialActivity {

    public static final String OPEN_COMMENT_NOTIFICATION = "done.lumi.activity.swipe.SocialActivity.OPEN_COMMENT_NOTIFICATION";

    @Override
    protected BrickListCustomiser getBrickListCustomiser() {
        return new SocialBrickListCustomiser(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, because getIntent still returns the original notification
        // intent and would push its brick again.
        if (savedInstanceState == null) {
            openNotifiedBrick(getIntent(), OPEN_COMMENT_NOTIFICATION);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification intent delivered to the live activity is handled the same way as the
        // launch intent.
        openNotifiedBrick(intent, OPEN_COMMENT_NOTIFICATION);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SocialActivity.class));
    }
}
