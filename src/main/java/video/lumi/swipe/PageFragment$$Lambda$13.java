package video.lumi.swipe;

/**
 * Runnable that passes the text fixed at creation to the fragment's openUrl.
 */
final class PageFragment$$Lambda$13 implements Runnable {
    private final PageFragment fragment;
    private final String text;

    private PageFragment$$Lambda$13(PageFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    public static Runnable create(PageFragment fragment, String text) {
        return new PageFragment$$Lambda$13(fragment, text);
    }

    @Override
    public void run() {
        this.fragment.openUrl(this.text);
    }
}
