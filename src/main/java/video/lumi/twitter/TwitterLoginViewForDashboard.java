/*
 * TwitterLoginViewForDashboard uses the dashboard button layout with no label or logo. It shows
 * login state by enabling or disabling the button instead of swapping views.
 */
package video.lumi.twitter;

import android.content.Context;
import android.util.AttributeSet;

import video.lumi.R;

public class TwitterLoginViewForDashboard extends TwitterLoginView {

    public TwitterLoginViewForDashboard(Context context) {
        super(context);
        init();
    }

    public TwitterLoginViewForDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwitterLoginViewForDashboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // This runs after the base constructor has already inflated the layout, so loginButton is
        // set here.
        loginButton.setText("");
        setLogoVisible(false);
    }

    @Override
    protected int getTwitterButtonLayout() {
        return R.layout.view_twitter_login_button_dashboard;
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        // The base implementation is not called, so the logged-in view stays at its layout
        // visibility.
        loginButton.setEnabled(!loggedIn);
    }

}
