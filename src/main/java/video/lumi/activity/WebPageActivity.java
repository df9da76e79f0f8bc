/*
 * Shows a single recommendation detail fragment that loads the page named by the starting intent's
 * "url" extra, and connects the toolbar, the options menu and the back key to that fragment's web
 * view. onCreate must run first. It either creates the fragment with the url as an argument or,
 * after recreation, finds the existing one by tag. Every later handler (refresh, open in browser,
 * share, back) reaches the page through that stored fragment. Back first steps through the page's
 * own history and only then leaves with a slide-out animation.
 */
package video.lumi.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import video.lumi.R;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.fragment.web.RecommendationDetailFragment;
import video.lumi.sharing.Sharing;

public class WebPageActivity extends LumiWebViewActivity {
    /**
     * Tag the fragment is added under, so the same instance can be found again after the activity
     * is recreated.
     */
    private static final String FRAGMENT_TAG = "REC_FRAGMENT";

    private RecommendationDetailFragment recommendationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is the action bar, which shows the detail menu.
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigationClicked(view);
            }
        });

        FragmentManager fm = getFragmentManager();
        // On a fresh start the fragment is built and added. After recreation the fragment manager
        // restores it, so only the reference is recovered and a second copy is not added.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("url", getIntent().getStringExtra("url"));
            recommendationFragment = new RecommendationDetailFragment();
            recommendationFragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragment_container, recommendationFragment, FRAGMENT_TAG).commit();
        } else {
            recommendationFragment = (RecommendationDetailFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        }
    }

    /**
     * Closes the activity directly, without the page-history step that onBackPressed takes.
     */
    final void onNavigationClicked(View view) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the superclass back handling and skips this class's onBackPressed, so the
                // home item leaves even when the page could go back.
                super.onBackPressed();
                overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onRefreshClicked(MenuItem item) {
        // Reloads whatever the web view shows now, which may differ from the starting url after
        // in-page navigation.
        recommendationFragment.getWebView().reload();
    }

    public void onOpenInBrowserClicked(MenuItem item) {
        String url = recommendationFragment.getWebView().getUrl();
        // WebView.getUrl returns null when no page is loaded; then only an error is logged.
        if (url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
        } else {
            Log.e("WebPageActivity", "URL is null when trying to open in browser");
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through the fragment's page history before finishing, so the activity closes
        // only once there is nothing left to go back to.
        if (recommendationFragment.canGoBack()) {
            recommendationFragment.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        super.onCreateOptionsMenu(menu);
        // Returns true whatever the superclass returns, so the detail menu is always shown.
        return true;
    }

    @Override
    public void onTitleReceived(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Looks the toolbar up again on each call instead of keeping a field.
        toolbar.setTitle(title);
    }

    @Override
    public boolean onShouldOverrideUrl(String url) {
        // Returns false for every url, so this activity intercepts none of them.
        return false;
    }

    @Override
    public void onVisitedHistoryUpdated(String url, WebView originalView) {
    }

    public void onShareClicked(MenuItem item) {
        WebView webView = recommendationFragment.getWebView();
        String currentUrl = webView.getUrl();
        String currentTitle = webView.getTitle();
        // Shares the current url and title, not the starting url. The title is passed again as a
        // separate argument, and the analytics event carries no extra labels.
        Sharing.shareText(this, Sharing.getShareAttribution(this, currentUrl, currentTitle), currentTitle, null);
        Sharing.logShare(Category.WebView, Action.ShareInvoked, null, null);
    }
}
