/*
 * Personal-timeline swipe reader. It supplies the personal brick list customiser and, for an
 * intent with ACTION_OPEN_COMMENT_NOTIFICATION, puts the notified brick first with its comments
 * panel.
 */
package video.lumi.activity.swipe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import video.lumi.fragment.bricklist.BrickListCustomiser;
import video.lumi.timeline.PersonalTimelineListActivity;

/**
 * The personal swipe reader.
 */
public class MainActivity extends InterstitialActivity {

    public static final String ACTION_OPEN_COMMENT_NOTIFICATION = "video.lumi.activity.swipe.MainActivity.ACTION_OPEN_COMMENT_NOTIFICATION";

    @Override
    protected BrickListCustomiser getBrickListCustomiser() {
        return new PersonalTimelineListActivity.PersonalBrickListCustomiser(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation getIntent returns the same intent, which would
        // push the notified brick a second time.
        if (savedInstanceState == null) {
            openNotifiedBrick(getIntent(), ACTION_OPEN_COMMENT_NOTIFICATION);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an intent delivered to the running activity, so a later notification also opens
        // its brick.
        openNotifiedBrick(intent, ACTION_OPEN_COMMENT_NOTIFICATION);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }
}
