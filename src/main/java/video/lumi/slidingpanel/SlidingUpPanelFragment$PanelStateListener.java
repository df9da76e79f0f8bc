package video.lumi.slidingpanel;

import android.view.View;

import com.sothree.slidinguppanel.e;
import com.sothree.slidinguppanel.f;

/**
 * Every callback except the slide forwards one fixed state to the fragment.
 */
class SlidingUpPanelFragment$PanelStateListener implements e {
    final SlidingUpPanelFragment fragment;

    SlidingUpPanelFragment$PanelStateListener(SlidingUpPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void n(View view, float slideOffset) {
        // The slide offset is passed through unchanged.
        fragment.onPanelSlide(slideOffset);
    }

    @Override
    public void aP(View view) {
        fragment.setPanelState(f.COLLAPSED);
    }

    @Override
    public void aQ(View view) {
        fragment.setPanelState(f.EXPANDED);
    }

    @Override
    public void aR(View view) {
        fragment.setPanelState(f.ANCHORED);
    }

    @Override
    public void aS(View view) {
        fragment.setPanelState(f.HIDDEN);
    }
}
