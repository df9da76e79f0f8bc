/*
 * TwitterLoginViewForPopup is a TwitterLoginView that only changes the inflated layout to the
 * popup variant.
 */
package video.lumi.twitter;

import android.content.Context;
import android.util.AttributeSet;

import video.lumi.R;

public class TwitterLoginViewForPopup extends TwitterLoginView {

    public TwitterLoginViewForPopup(Context context) {
        super(context);
    }

    public TwitterLoginViewForPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginViewForPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getTwitterButtonLayout() {
        return R.layout.view_twitter_login_button_popup;
    }
}
