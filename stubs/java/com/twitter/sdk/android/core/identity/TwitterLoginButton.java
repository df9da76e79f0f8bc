// Stand-in for com.twitter.sdk.android.core.identity.TwitterLoginButton of Twitter Kit (not
// served by any registry). Clicking it logs in through TwitterCore (a new active session, then
// success on the callback set with setCallback). A cancelled authorize result (request code 140,
// RESULT_CANCELED) answers the callback with a failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    /** The request code of the authorize screen, which hosts forward to onActivityResult. */
    static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        // A later setOnClickListener from the app replaces this login here; the library keeps its
        // login and also calls the app's listener.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback == null) {
            Log.e("Twitter", "Callback must not be null, did you call setCallback?");
            return;
        }
        TwitterCore.getInstance().logIn(getActivity(), callback);
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancel is answered here; the library hands every result with this code to its
        // auth client, which reports success or failure.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && callback != null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
