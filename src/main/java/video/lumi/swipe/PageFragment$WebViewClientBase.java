package video.lumi.swipe;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import video.lumi.layout.LayoutUtils;

abstract class PageFragment$WebViewClientBase extends WebViewClient {
    protected final PageFragment fragment;

    PageFragment$WebViewClientBase(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Nothing runs when the fragment is not usable. endTime is stamped before
        // showContentIfReady and updateWebControls run.
        if (LayoutUtils.isSupportFragmentUsable(this.fragment)) {
            this.fragment.onWebPageFinished();
            this.fragment.getWebState().endTime = System.currentTimeMillis();
            this.fragment.showContentIfReady();
            this.fragment.updateWebControls();
        }
    }
}
