package video.lumi.swipe;

import android.view.View;

/**
 * Click listener that passes the wrapped action and the clicked view to PageFragment.access$8300.
 */
final class PageFragment$$Lambda$14 implements View.OnClickListener {
    private final Runnable action;

    private PageFragment$$Lambda$14(Runnable action) {
        this.action = action;
    }

    public static View.OnClickListener create(Runnable action) {
        return new PageFragment$$Lambda$14(action);
    }

    @Override
    public void onClick(View view) {
        PageFragment.access$8300(this.action, view);
    }
}
