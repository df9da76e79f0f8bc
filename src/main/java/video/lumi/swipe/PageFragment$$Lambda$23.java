package video.lumi.swipe;

/**
 * Runnable that applies the bottom inset fixed at creation, not a value read when it runs.
 */
final class PageFragment$$Lambda$23 implements Runnable {
    private final PageFragment fragment;
    private final int value;

    private PageFragment$$Lambda$23(PageFragment fragment, int value) {
        this.fragment = fragment;
        this.value = value;
    }

    public static Runnable create(PageFragment fragment, int value) {
        return new PageFragment$$Lambda$23(fragment, value);
    }

    @Override
    public void run() {
        this.fragment.applyBottomInset(this.value);
    }
}
