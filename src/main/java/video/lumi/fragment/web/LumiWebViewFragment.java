/*
 * Creates a JavaScript-enabled WebView in onCreateView and forwards its chrome and client events
 * to the attached activity. The callback is set in onAttach and cleared in onDetach. The WebView
 * lives from onCreateView until onDestroyView destroys it, so getWebView, goBack and the forwarded
 * events only make sense between those points. onWebViewReady gives the host the new view before
 * it is returned to the framework.
 */
package video.lumi.fragment.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Framework fragment holding one WebView. Progress, title, link and history events go to the host
 * activity, which must implement {@link Callback}.
 */
public class LumiWebViewFragment extends Fragment {

    /**
     * Set in onAttach and null again after onDetach.
     */
    private Callback callback;
    /**
     * Null before onCreateView; after onDestroyView it still points at the destroyed view.
     */
    private WebView webView;

    public interface Callback {
        void onLoadProgress(int progress);

        void onTitleReceived(String title);

        void onWebViewReady(WebView webView);

        /**
         * True when the host handles the URL itself, so the WebView does not load it.
         */
        boolean onShouldOverrideUrl(String url);

        void onVisitedHistoryUpdated(String url, WebView originalView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking here makes a host without the interface fail at attach time instead of at the
        // first web event.
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement LumiWebViewFragment.Callback");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                callback.onLoadProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                callback.onTitleReceived(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                return callback.onShouldOverrideUrl(url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // The default handling runs first, then the host gets the new URL together with
                // the view that visited it.
                super.doUpdateVisitedHistory(view, url, isReload);
                callback.onVisitedHistoryUpdated(url, view);
            }
        });
        // Called before the view is returned, so the host can configure or load into it before the
        // fragment shows it.
        callback.onWebViewReady(webView);
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean canGoBack() {
        // The null check lets callers ask before the view exists; goBack has no such check and
        // needs the view.
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }
}
