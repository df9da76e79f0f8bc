package video.lumi.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PageFragment$1$1 extends AnimatorListenerAdapter {
    final PageFragment$1 client;

    PageFragment$1$1(PageFragment$1 client) {
        this.client = client;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Opacity is restored to 1 before the bar is set GONE, so showing it again later does not
        // leave it invisible.
        this.client.fragment.progressBar.setAlpha(1.0f);
        this.client.fragment.progressBar.setVisibility(8);
    }
}
