package video.lumi.swipe;

/**
 * Runnable that hides the fragment's loading view whenever it runs.
 */
final class PageFragment$$Lambda$28 implements Runnable {
    private final PageFragment fragment;

    private PageFragment$$Lambda$28(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(PageFragment fragment) {
        return new PageFragment$$Lambda$28(fragment);
    }

    @Override
    public void run() {
        this.fragment.hideLoadingView();
    }
}
