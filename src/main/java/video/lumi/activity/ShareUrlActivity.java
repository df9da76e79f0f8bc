/*
 * Handles a shared intent by finding a URL and submitting it with sharePage. A discover-hash extra
 * is resolved to a brick's URL first; otherwise the first URL in EXTRA_TEXT is used. Each outcome
 * is reported with a toast. The activity finishes inside onCreate, so every callback runs after
 * finish() and still uses the activity as the toast context.
 */
package video.lumi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.utils.UrlUtils;

public class ShareUrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LumiApi api = LumiApplication.getApplicationInstance().createApi();
        Bundle extras = getIntent().getExtras();
        // With no extras, nothing is shared and no analytics event is sent.
        if (extras != null) {
            String discoverHash = extras.getString("video.lumi.intent.extra.DISCOVER_HASH");
            // The discover hash takes precedence over any shared text.
            if (discoverHash != null) {
                shareByDiscoverHash(api, discoverHash);
            } else {
                shareFromIntentText(api);
            }
            // The event is sent once the request has been started, before its outcome is known.
            Analytics.event(LumiApplication.getApplicationInstance().getTertiaryTracker(), Analytics.Category.Sharing, Analytics.Action.ShareUrl)
                    .send();
        }
        finish();
    }

    @SuppressLint("ShowToast")
    private void shareByDiscoverHash(LumiApi api, String discoverHash) {
        api.getBrick(discoverHash,
                brick -> onBrickFetched(api, brick),
                error -> logBrickFetchError(discoverHash, error));
    }

    void onBrickFetched(LumiApi api, Brick brick) {
        shareUrl(api, brick.getUrl());
    }

    private void logBrickFetchError(String discoverHash, VolleyError e) {
        Log.w("ShareUrlActivity", "Failed to fetch brick with discover hash: " + discoverHash);
        Toast.makeText(this, R.string.toastFailedToHandleUrl, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("ShowToast")
    private void shareFromIntentText(LumiApi api) {
        // getExtras() is non-null here because onCreate checked it before calling.
        String text = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
        // A null text becomes empty, so it reaches the "no URL" toast whenever extractFirstUrl
        // finds nothing.
        if (text == null) {
            text = "";
        }
        String url = UrlUtils.extractFirstUrl(text);
        if (url != null) {
            shareUrl(api, url);
        } else {
            Toast.makeText(this, R.string.toastNoUrlInText, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("ShowToast")
    private void shareUrl(LumiApi api, String url) {
        api.sharePage(url, this::onShareSuccess, this::onShareError);
    }

    /**
     * The Boolean value is not checked, so any success response shows the submitted toast.
     */
    void onShareSuccess(Boolean success) {
        Toast.makeText(this, R.string.toastUrlSubmitted, Toast.LENGTH_SHORT).show();
    }

    void onShareError(VolleyError e) {
        // Volley leaves networkResponse null when no HTTP response arrived, for example on a
        // timeout. HTTP 400 is reported as an existing URL.
        if (e.networkResponse != null && e.networkResponse.statusCode == 400) {
            Toast.makeText(this, R.string.toastUrlAlreadyExists, Toast.LENGTH_SHORT).show();
        } else {
            Log.w("ShareUrlActivity", e);
            Toast.makeText(this, R.string.toastFailedToHandleUrl, Toast.LENGTH_SHORT).show();
        }
    }
}
