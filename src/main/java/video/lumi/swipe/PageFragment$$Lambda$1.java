package video.lumi.swipe;

/**
 * Snap-state listener that hands each change, with the fragment and adapter captured at creation,
 * to PageFragment.access$8100.
 */
final class PageFragment$$Lambda$1 implements SnapViewBehavior$SnapStateListener {
    private final PageFragment fragment;
    private final ActionAdapter adapter;

    private PageFragment$$Lambda$1(PageFragment fragment, ActionAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public static SnapViewBehavior$SnapStateListener create(PageFragment fragment, ActionAdapter adapter) {
        return new PageFragment$$Lambda$1(fragment, adapter);
    }

    @Override
    public void onSnapStateChanged(boolean snapped, boolean animated) {
        PageFragment.access$8100(this.fragment, this.adapter, snapped, animated);
    }
}
