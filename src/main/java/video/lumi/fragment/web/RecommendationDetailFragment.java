/*
 * Loads the page named by its "url" argument into the inherited WebView once the view exists.
 */
package video.lumi.fragment.web;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the web page given as the "url" argument.
 */
public class RecommendationDetailFragment extends LumiWebViewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By now the WebView exists and the host has had onWebViewReady.
        getWebView().loadUrl(getArguments().getString("url"));
    }
}
