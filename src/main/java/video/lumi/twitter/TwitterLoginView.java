/*
 * TwitterLoginView is a frame that inflates a Twitter login button together with a "logged in"
 * view and shows one or the other. Each constructor inflates the layout named by
 * getTwitterButtonLayout, which subclasses override to change the look. Outside the layout editor
 * it wires in a DefaultTwitterLoginListener, which calls back into setLoggedIn. On attach, a
 * stored Twitter token switches the view to logged in. The host must forward onActivityResult so
 * the button can finish the SDK login.
 */
package video.lumi.twitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.preferences.LumiPreferences;

public class TwitterLoginView extends FrameLayout {

    protected TwitterLoginButton loginButton;
    protected View loggedInView;

    public TwitterLoginView(Context context) {
        super(context);
        addView(inflateLayout());
    }

    public TwitterLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(inflateLayout());
    }

    public TwitterLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addView(inflateLayout());
    }

    protected int getTwitterButtonLayout() {
        return R.layout.view_twitter_login_button;
    }

    private View inflateLayout() {
        // Inflated with no parent; the constructor adds the result with addView.
        View v = inflate(getContext(), getTwitterButtonLayout(), null);
        loginButton = v.findViewById(R.id.login);
        loggedInView = v.findViewById(R.id.logged_in);

        // The layout editor cannot create the application API, so the listener is only wired at
        // runtime.
        if (!isInEditMode()) {
            LumiApi api = LumiApplication.getApplicationInstance()
                    .createApiWithOwner(getContext(), this);
            setTwitterLoginListener(new DefaultTwitterLoginListener(getContext(), api, this));
        }

        return v;
    }

    public void setText(CharSequence text) {
        loginButton.setText(text);
    }

    public void setLogoVisible(boolean visible) {
        if (visible) {
            Drawable twitterLogo = getResources().getDrawable(R.drawable.twitter_logo);
            loginButton.setCompoundDrawablesWithIntrinsicBounds(twitterLogo, null, null, null);
        } else {
            loginButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public boolean callOnClick() {
        // Lets callers start the login flow as if the inner button had been tapped.
        return loginButton.callOnClick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }

        // This only switches to logged in; a missing token leaves the current state as it is.
        if (LumiPreferences.getInstance(getContext()).getTwitterToken() != null) {
            setLoggedIn(true);
        }
    }

    // View declares a hidden method with this signature
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK login result comes back through the activity, so without this forwarding the
        // callback never runs.
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    public void setTwitterLoginListener(TwitterLoginListener listener) {
        // This replaces the default listener set during inflation.
        DefaultTwitterSdkLoginCallback callback = new DefaultTwitterSdkLoginCallback(listener);
        loginButton.setCallback(callback);
    }

    public void setLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            loginButton.setVisibility(View.GONE);
            loggedInView.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            loggedInView.setVisibility(View.GONE);
        }
    }
}
