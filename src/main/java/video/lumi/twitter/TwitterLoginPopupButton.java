/*
 * TwitterLoginPopupButton restyles the login button for a popup: a custom background drawable and
 * wider padding, with no logo and no label text set.
 */
package video.lumi.twitter;

import android.content.Context;
import android.util.AttributeSet;

import video.lumi.R;
import video.lumi.layout.LayoutUtils;

public class TwitterLoginPopupButton extends TwitterLoginCustomButton {

    public TwitterLoginPopupButton(Context context) {
        super(context);
    }

    public TwitterLoginPopupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginPopupButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void applyStyle() {
        int paddingLeft = (int) LayoutUtils.dpToPx(getContext(), 30);
        int paddingTop = (int) LayoutUtils.dpToPx(getContext(), 6);
        int paddingRight = (int) LayoutUtils.dpToPx(getContext(), 30);
        int paddingBottom = (int) LayoutUtils.dpToPx(getContext(), 5);

        this.setTextSize(14);
        this.setTextColor(getResources().getColor(R.color.text_light));
        this.setAllCaps(true);
        this.setBackgroundResource(R.drawable.twitter_button);
        // This gives 30dp of padding left and right, 6dp at the top and 5dp at the bottom.
        this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
