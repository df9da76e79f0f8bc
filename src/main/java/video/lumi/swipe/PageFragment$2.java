package video.lumi.swipe;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageFragment$2 extends WebViewClient {
    final PageFragment fragment;

    PageFragment$2(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is left to the WebView. Every other URL goes to handleUrl and is not loaded
        // by the WebView itself.
        if (url == null) {
            return false;
        }
        this.fragment.handleUrl(url);
        return true;
    }
}
