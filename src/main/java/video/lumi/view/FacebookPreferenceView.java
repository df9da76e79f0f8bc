/*
 * Settings entry that replaces the default preference row with an inflated layout holding a
 * Facebook LoginButton, whose read permissions come from the list shared through
 * BaseFacebookListener.
 */
package video.lumi.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.widget.LoginButton;

import video.lumi.BaseFacebookListener;
import video.lumi.R;

public class FacebookPreferenceView extends Preference {

    public FacebookPreferenceView(Context context) {
        super(context);
    }

    public FacebookPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by the superclass is created and then discarded; only the inflated custom
        // layout is returned as the row.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with attachToRoot false applies the parent's layout params while
        // returning the new row itself rather than the parent.
        View res = inflater.inflate(R.layout.pref_view_facebook, parent, false);
        final LoginButton loginButton = (LoginButton)res.findViewById(R.id.pref_view_facebook_button);
        loginButton.setReadPermissions(BaseFacebookListener.readPermissions);
        return res;
    }
}
