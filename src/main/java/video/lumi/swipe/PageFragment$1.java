package video.lumi.swipe;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class PageFragment$1 extends WebChromeClient {
    final PageFragment fragment;

    PageFragment$1(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The dialog is logged and cancelled, and returning true means the WebView shows nothing.
        Log.i("PageFragment", String.format("Page %s attempted to show a Javascript dialog with message: %s", new Object[]{url, message}));
        result.cancel();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.fragment.progressBar.setProgress(newProgress);
        // Only the highest progress seen counts, so a lower later report cannot undo the check
        // below.
        this.fragment.webState.maxProgress = Math.max(this.fragment.webState.maxProgress, newProgress);
        if (this.fragment.webState.maxProgress > 25) {
            this.fragment.showContentIfReady();
            this.fragment.updateWebControls();
        }
        // At 100 the bar fades out over 100 ms and is then set GONE. Any lower value makes it
        // visible again.
        if (newProgress == 100) {
            this.fragment.progressBar.animate().alpha(0.0f).setDuration(100).setListener(new PageFragment$1$1(this)).start();
        } else {
            this.fragment.progressBar.setVisibility(0);
        }
    }
}
