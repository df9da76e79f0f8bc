/*
 * Shows a bar with a message and, for LIKE or SKIP, a colored action button, then fades it out
 * four seconds later. The show, hide and dismiss paths share one animator field, and each cancels
 * the previous fade before starting its own. Clicking the action sends an analytics event, starts
 * a fade and runs the matching follow-up on the activity. For LIKE that follow-up shares the
 * brick, and for SKIP it is the activity's undo.
 */
package video.lumi.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.swipe.SwipeContainerActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.sharing.Sharing;
import video.lumi.utils.Views;

public class UndoView extends FrameLayout {
    /**
     * Time the bar stays fully opaque before the fade starts; with the 100 ms fade it disappears
     * about 4.1 s after show.
     */
    private static final long hideDelayMillis = TimeUnit.SECONDS.toMillis(4);

    private TextView messageView;
    private TextView actionView;
    /**
     * The current fade, or null; cancelAnimation is what clears it, and every new fade is stored
     * here so a later call can stop it.
     */
    private ValueAnimator animator;

    public UndoView(Context context) {
        super(context);
        init();
    }

    public UndoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UndoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so show can rely on both text views being set.
     */
    private void init() {
        View view = inflate(getContext(), R.layout.item_undo, this);
        messageView = Views.findViewInView(view, R.id.message);
        actionView = Views.findViewInView(view, R.id.action);
    }

    /**
     * Returns early, leaving visibility unchanged, when the item has no brick, since the LIKE
     * listener needs one to share.
     */
    public void show(Action undoAction, SwipeableItem item, final SwipeContainerActivity activity) {
        final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        final Brick b = SwipeableItem.getBrick(item);
        if (b == null) {
            Log.w("UndoView", "Attempted to show the undo but there's no brick to undo.");
            return;
        }
        // Color and action visibility are reset on each call so values from a previous show do not
        // carry over.
        messageView.setTextColor(getResources().getColor(R.color.white));
        actionView.setVisibility(GONE);
        switch (undoAction) {
            case LIKE:
                messageView.setText(R.string.undo_liked_message);
                actionView.setText(R.string.undo_liked_action);
                actionView.setVisibility(VISIBLE);
                actionView.setTextColor(getResources().getColor(R.color.undo_action_liked));
                actionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoLike(tracker, activity, b, v);
                    }
                });
                break;
            case SKIP:
                messageView.setText(R.string.undo_skipped_message);
                actionView.setText(R.string.undo_skipped_action);
                actionView.setVisibility(VISIBLE);
                actionView.setTextColor(getResources().getColor(R.color.undo_action_skipped));
                actionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoSkip(tracker, activity, v);
                    }
                });
                break;
        }
        // Cancelling first keeps an earlier delayed fade's end listener from hiding the bar that
        // is being shown again now.
        cancelAnimation();
        showAndScheduleHide();
    }

    /**
     * Sends the "undo like" event, then starts the fade and opens sharing for the captured brick
     * with the source label "undo bar".
     */
    final void undoLike(final Tracker tracker, final SwipeContainerActivity activity, final Brick b, View v) {
        Analytics.event(tracker, Analytics.Category.Reader, Analytics.Action.Undo, "undo like", 1L).send();
        dismissThen(new Runnable() {
            @Override
            public void run() {
                shareBrick(activity, b);
            }
        });
    }

    static void shareBrick(SwipeContainerActivity activity, Brick b) {
        Sharing.shareBrick(activity, b, "undo bar");
    }

    /**
     * Sends the "undo skip" event, then starts the fade and asks the activity to undo its last
     * action.
     */
    private void undoSkip(final Tracker tracker, final SwipeContainerActivity activity, View v) {
        Analytics.event(tracker, Analytics.Category.Reader, Analytics.Action.Undo, "undo skip", 1L).send();
        dismissThen(new Runnable() {
            @Override
            public void run() {
                activity.undoLastAction();
            }
        });
    }

    // Hides the view, fading it out right away when animated is true.
    public void setAnimatedVisible(boolean animated) {
        // Without this cancel, a pending delayed fade from show would still run alongside the new
        // one.
        cancelAnimation();

        if (animated) {
            // The fade's start listener sets VISIBLE, so even a hidden view goes from alpha 1 to 0
            // before ending GONE.
            fadeOutAfter(0L);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    private void showAndScheduleHide() {
        // A previous fade leaves alpha at 0, so without this reset the bar would become visible
        // but fully transparent.
        setAlpha(1.0f);
        setVisibility(VISIBLE);
        fadeOutAfter(hideDelayMillis);
    }

    /**
     * The delay is in milliseconds; 0 starts the fade at once, while hideDelayMillis keeps the bar
     * up first.
     */
    private void fadeOutAfter(long delay) {
        animator = createAlphaAnimator(true);
        animator.setStartDelay(delay);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field here means a later cancelAnimation has nothing left to stop.
                cancelAnimation();
                setVisibility(GONE);
            }
        });
        animator.start();
    }

    /**
     * Animates this view's "alpha" property over 100 ms with an accelerating curve; fadeOut true
     * gives 1 to 0 and false gives 0 to 1.
     */
    private ObjectAnimator createAlphaAnimator(boolean fadeOut) {
        float startAlpha = (fadeOut ? 1.0f : 0.0f);
        float endAlpha = (fadeOut ? 0.0f : 1.0f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", startAlpha, endAlpha);
        alphaAnimator.setDuration(100);
        alphaAnimator.setInterpolator(new AccelerateInterpolator());
        return alphaAnimator;
    }

    final void cancelAnimation() {
        if (animator != null) {
            // Animator.cancel() also calls onAnimationEnd, so removing listeners first stops the
            // old fade from hiding the view.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    /**
     * The runnable runs right after the fade starts, not when it ends, so sharing or undo begins
     * while the bar is still fading.
     */
    private void dismissThen(Runnable runnable) {
        cancelAnimation();
        animator = createAlphaAnimator(true);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelAnimation();
                setVisibility(GONE);
            }
        });
        animator.start();
        runnable.run();
    }

    /**
     * Chooses which message, action text, color and click handling show uses.
     */
    public enum Action {
        LIKE,
        SKIP,
    }
}
