package video.lumi.swipe;

import android.view.View;

/**
 * Click listener that forwards the clicked view to the fragment's comments button handler.
 */
final class PageFragment$$Lambda$15 implements View.OnClickListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$15(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$15(fragment);
    }

    @Override
    public void onClick(View view) {
        this.fragment.onCommentsButtonClick(view);
    }
}
