package video.lumi.swipe;

/**
 * Runnable that reloads the captured fragment's page each time it runs.
 */
final class PageFragment$$Lambda$12 implements Runnable {
    private final PageFragment fragment;

    private PageFragment$$Lambda$12(PageFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(PageFragment fragment) {
        return new PageFragment$$Lambda$12(fragment);
    }

    @Override
    public void run() {
        this.fragment.reloadPage();
    }
}
