package video.lumi.timeline;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;

public class VideoListActivityTest extends AppHarness {

    @Test
    public void timelineMenuOpensTheListOfPersonalVideos() {
        signIn("alice");
        PersonalTimelineListActivity timeline = open(PersonalTimelineListActivity.class);
        timeline.getToolbar().getMenu().performIdentifierAction(R.id.videos_action, 0);
        Intent started = nextStarted();
        assertEquals(VideoListActivity.class.getName(), started.getComponent().getClassName());

        VideoListActivity activity = open(VideoListActivity.class, started);
        // Alice's personal stories that have a video, newest first, between two padding items
        rowWithText(activity, "A closer look at the rings of Saturn");
        assertEquals(10 + 2, activity.adapter.getItemCount());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_onboarding, 0);
        assertEquals(VideoOnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
