package video.lumi.swipe;

import android.view.View;

/**
 * Click listener that passes the fragment, the SnapViewBehavior captured at creation and the
 * clicked view to PageFragment.access$8200.
 */
final class PageFragment$$Lambda$22 implements View.OnClickListener {
    private final PageFragment fragment;
    private final SnapViewBehavior snapViewBehavior;

    private PageFragment$$Lambda$22(PageFragment fragment, SnapViewBehavior snapViewBehavior) {
        this.fragment = fragment;
        this.snapViewBehavior = snapViewBehavior;
    }

    public static View.OnClickListener create(PageFragment fragment, SnapViewBehavior snapViewBehavior) {
        return new PageFragment$$Lambda$22(fragment, snapViewBehavior);
    }

    @Override
    public void onClick(View view) {
        PageFragment.access$8200(this.fragment, this.snapViewBehavior, view);
    }
}
