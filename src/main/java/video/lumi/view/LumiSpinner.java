/*
 * Loading indicator built from five stacked, full-size ImageViews, each holding one drawable
 * portion and spinning around its own center. start gives each segment an endless rotation delayed
 * by 0, 80, 160, 240 or 320 ms, with a duration shortened by the same amount, so the segments set
 * off one after another. stop clears all five animations. Construction starts the spin at once,
 * except in the layout editor.
 */
package video.lumi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import video.lumi.R;

public class LumiSpinner extends FrameLayout {

    /**
     * One second, the base length from which each segment's start offset is subtracted to get its
     * rotation duration.
     */
    private static final long rotationDuration = TimeUnit.SECONDS.toMillis(1);

    private ImageView segment1, segment2, segment3, segment4, segment5;

    public LumiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public LumiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    public LumiSpinner(Context context) {
        super(context);
        setUp(context);
    }

    private void setUp(Context context) {
        // One params instance is shared by all five children; MATCH_PARENT on both axes makes them
        // overlap exactly, so they all rotate about the same center.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);

        segment1 = new ImageView(context);
        segment2 = new ImageView(context);
        segment3 = new ImageView(context);
        segment4 = new ImageView(context);
        segment5 = new ImageView(context);

        segment1.setLayoutParams(params);
        segment2.setLayoutParams(params);
        segment3.setLayoutParams(params);
        segment4.setLayoutParams(params);
        segment5.setLayoutParams(params);

        segment1.setImageDrawable(getResources().getDrawable(R.drawable.spin_portion_1));
        segment2.setImageDrawable(getResources().getDrawable(R.drawable.spin_portion_2));
        segment3.setImageDrawable(getResources().getDrawable(R.drawable.spin_portion_3));
        segment4.setImageDrawable(getResources().getDrawable(R.drawable.spin_portion_4));
        segment5.setImageDrawable(getResources().getDrawable(R.drawable.spin_portion_5));

        addView(segment1);
        addView(segment2);
        addView(segment3);
        addView(segment4);
        addView(segment5);

        // Animations are skipped in edit mode so the layout preview shows the segments at rest.
        if (!isInEditMode()) {
            start();
        }
    }

    public void start() {
        segment1.startAnimation(createRotation(0));
        segment2.startAnimation(createRotation(80));
        segment3.startAnimation(createRotation(160));
        segment4.startAnimation(createRotation(240));
        segment5.startAnimation(createRotation(320));
    }

    public void stop() {
        segment1.clearAnimation();
        segment2.clearAnimation();
        segment3.clearAnimation();
        segment4.clearAnimation();
        segment5.clearAnimation();
    }

    /**
     * startOffset is in milliseconds; with 320 the segment waits 320 ms and then turns a full
     * circle in 680 ms.
     */
    private static Animation createRotation(long startOffset) {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Offsets must stay below rotationDuration to keep the duration positive.
        rotate.setDuration(rotationDuration - startOffset);
        rotate.setStartOffset(startOffset);
        // fillAfter keeps the final rotation applied when the animation ends instead of snapping
        // back to the start angle.
        rotate.setFillAfter(true);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        return rotate;
    }
}
