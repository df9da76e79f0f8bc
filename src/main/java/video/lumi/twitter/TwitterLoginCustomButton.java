/*
 * TwitterLoginCustomButton is a TwitterLoginButton that restyles itself once inflated, with the
 * Twitter logo on the left, a connect label, light all-caps text and its own padding.
 */
package video.lumi.twitter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import video.lumi.R;
import video.lumi.layout.LayoutUtils;

public class TwitterLoginCustomButton extends TwitterLoginButton {

    public TwitterLoginCustomButton(Context context) {
        super(context);
    }

    public TwitterLoginCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginCustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after super.onFinishInflate, so these settings override whatever the superclass
        // applied there; subclasses change the look by overriding applyStyle.
        applyStyle();
    }

    protected void applyStyle() {
        Drawable twitterLogo = getResources().getDrawable(R.drawable.twitter_logo);
        this.setCompoundDrawablesWithIntrinsicBounds(twitterLogo, null, null, null);
        // A negative padding of 26dp between icon and text pulls the label back toward the logo,
        // against the button's own padding.
        int iconDimen = (int) LayoutUtils.dpToPx(getContext(), -26);
        this.setCompoundDrawablePadding(iconDimen);
        this.setText(getResources().getString(R.string.twitter_connect_button));
        // The single-argument setTextSize takes scaled-pixel units, so this is 14sp.
        this.setTextSize(14);
        this.setTextColor(getResources().getColor(R.color.text_light));
        this.setAllCaps(true);

        int paddingLeft = (int) LayoutUtils.dpToPx(getContext(), 8);
        int paddingRight = (int) LayoutUtils.dpToPx(getContext(), 4);
        int paddingTop = (int) LayoutUtils.dpToPx(getContext(), 4);
        // The top padding is reused for the bottom, which gives 8dp left, 4dp right and 4dp top
        // and bottom.
        this.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
    }
}
