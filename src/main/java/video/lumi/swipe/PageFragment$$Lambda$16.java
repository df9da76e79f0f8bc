package video.lumi.swipe;

import android.view.View;

/**
 * Click listener that forwards the clicked view to the fragment's reactions button handler.
 */
final class PageFragment$$Lambda$16 implements View.OnClickListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$16(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$16(fragment);
    }

    @Override
    public void onClick(View view) {
        this.fragment.onReactionsButtonClick(view);
    }
}
