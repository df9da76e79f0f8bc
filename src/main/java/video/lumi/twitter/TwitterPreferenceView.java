/*
 * TwitterPreferenceView is a preference entry that shows the twitter_preference layout in place of
 * the default preference row.
 */
package video.lumi.twitter;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.R;

public class TwitterPreferenceView extends Preference {

    public TwitterPreferenceView(Context context) {
        super(context);
    }

    public TwitterPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view the superclass builds is discarded; only the inflated custom layout is
        // returned.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the preference framework adds the returned view to the
        // list itself.
        return inflater.inflate(R.layout.twitter_preference, parent, false);
    }
}
