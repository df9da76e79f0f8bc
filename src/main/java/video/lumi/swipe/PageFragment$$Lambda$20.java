package video.lumi.swipe;

/**
 * Runnable that copies the captured fragment's link whenever it runs.
 */
final class PageFragment$$Lambda$20 implements Runnable {
    private final PageFragment fragment;

    private PageFragment$$Lambda$20(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(PageFragment fragment) {
        return new PageFragment$$Lambda$20(fragment);
    }

    @Override
    public void run() {
        this.fragment.copyLink();
    }
}
