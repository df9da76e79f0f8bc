package video.lumi.swipe;

import android.view.View;

/**
 * Click listener that forwards the clicked view to the fragment's back button handler.
 */
final class PageFragment$$Lambda$8 implements View.OnClickListener {
    private final PageFragment fragment;

    private PageFragment$$Lambda$8(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(PageFragment fragment) {
        return new PageFragment$$Lambda$8(fragment);
    }

    @Override
    public void onClick(View view) {
        this.fragment.onBackButtonClick(view);
    }
}
