package video.lumi.swipe;

/**
 * Runnable that shares the captured fragment's page whenever it runs.
 */
final class PageFragment$$Lambda$18 implements Runnable {
    private final PageFragment fragment;

    private PageFragment$$Lambda$18(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(PageFragment fragment) {
        return new PageFragment$$Lambda$18(fragment);
    }

    @Override
    public void run() {
        this.fragment.sharePage();
    }
}
