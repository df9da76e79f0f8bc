/*
 * Two checks of VideoListActivity. The first is that the personal timeline's videos menu item
 * starts it, lists alice's stories, and that its own onboarding menu item starts
 * VideoOnboardingActivity. The second is that a card redrawn at a larger height clips its drawing
 * to the new height.
 */
package video.lumi.timeline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.Toolbar;
import android.view.View;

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

    @Test
    public void aCardThatGrowsAfterItWasDrawnClipsToItsNewSize() {
        signIn("alice");
        VideoListActivity activity = open(VideoListActivity.class);
        View card = card(activity.findViewById(R.id.brick_container), 1);
        int width = card.getWidth();
        RectF clip = new RectF();
        // The card is laid out and drawn twice at the same width: first at its measured height,
        // then 100 pixels taller. The clip recorded last comes from the taller draw.
        for (int height : new int[]{card.getHeight(), card.getHeight() + 100}) {
            card.layout(card.getLeft(), card.getTop(), card.getLeft() + width, card.getTop() + height);
            card.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                @Override
                public boolean clipPath(Path path) {
                    path.computeBounds(clip, true);
                    return super.clipPath(path);
                }
            });
        }
        // After the second layout getHeight is the grown height, so a clip still sized by the
        // first draw would be 100 short and fail. The half-pixel tolerance absorbs float rounding
        // in the path bounds.
        assertEquals(card.getHeight(), clip.height(), 0.5f);
    }
}
