/*
 * Hosts a web view fragment and mirrors its page loading in a progress bar and a refresh/stop menu
 * action. The fragment hands over its WebView and load progress through the callback methods.
 * Progress drives the bar's fade in and out and the refresh state, and that state decides whether
 * the menu action reloads or stops the page. Subclasses must set their layout through
 * setContentView(int) so the progress bar is looked up before progress arrives.
 */
package video.lumi.activity;

import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ProgressBar;

import video.lumi.R;
import video.lumi.fragment.web.LumiWebViewFragment;

/**
 * Base activity for activities hosting a web view
 */
public abstract class LumiWebViewActivity extends LumiActivity implements LumiWebViewFragment.Callback {

    ProgressBar progressBar;

    private WebView webView;

    public enum RefreshState {
        LOADING,
        IDLE
    }

    private MenuItem refreshMenuItem = null;

    private RefreshState refreshState = RefreshState.IDLE;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        else if (item.getItemId() == R.id.refresh_menu) {
            // Ignored until onWebViewReady has supplied the view; while a page is loading, the
            // same item stops the load instead of reloading.
            if (refreshState == RefreshState.IDLE && webView != null) {
                webView.reload();
            } else if (webView != null) {
                webView.stopLoading();
            }

            return true;
        }

        return false;
    }

    void setRefreshState(RefreshState state) {
        // The icon changes only when a menu item is held, but the state is always recorded, so the
        // refresh action picks reload or stop either way.
        if (refreshMenuItem != null) {
            switch (state) {
                case LOADING:
                    refreshMenuItem.setIcon(R.drawable.ic_stop_light);
                    break;
                default:
                    refreshMenuItem.setIcon(R.drawable.ic_refresh_light);
                    break;
            }
        }

        refreshState = state;
    }

    @Override
    public void onLoadProgress(int progress) {
        // A hidden bar marks the start of a new load, so the fade-in and the LOADING state happen
        // once per load rather than on every update.
        if (progressBar.getVisibility() != View.VISIBLE) {
            setRefreshState(RefreshState.LOADING);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        }

        progressBar.setProgress(progress);

        if (progress == 100) {
            // HTML has finished loading

            setRefreshState(RefreshState.IDLE);

            Animation fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

            fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding only at the end of the fade lets the animation play. Once GONE, the
                    // next load's first progress value enters the start branch above again.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            progressBar.startAnimation(fadeout);
        }
    }

    @Override
    public void onTitleReceived(String title) {

    }

    @Override
    public void onWebViewReady(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);

        progressBar = findViewById(R.id.progress_bar);
    }
}
