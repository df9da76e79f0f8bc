package video.lumi.swipe;

/**
 * Runnable that opens the captured fragment's page in the browser when run.
 */
final class PageFragment$$Lambda$19 implements Runnable {
    private final PageFragment fragment;

    private PageFragment$$Lambda$19(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(PageFragment fragment) {
        return new PageFragment$$Lambda$19(fragment);
    }

    @Override
    public void run() {
        this.fragment.openInBrowser();
    }
}
