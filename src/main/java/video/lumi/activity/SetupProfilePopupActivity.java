/*
 * Shows a profile-setup popup that hosts an EditProfileFragment and loads the current user's
 * avatar into the header image in the background. Opening it records in preferences that the popup
 * has been shown. The activity closes itself on the close button, when the fragment reports a
 * save, or when request code 1 returns RESULT_OK. Results for request code 140 are passed on to
 * the hosted fragment.
 */
package video.lumi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.AvatarRequest;
import video.lumi.fragment.profile.EditProfileFragment;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;

public class SetupProfilePopupActivity extends LumiActivity implements EditProfileFragment.ProfileEditedListener {
    private EditProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile);
        profileFragment = new EditProfileFragment();
        // The commit allows state loss, so the transaction can be dropped if it runs after
        // instance state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.setupProfileContainer, profileFragment).commitAllowingStateLoss();
        // This runs on every onCreate, including recreation after a configuration change.
        LumiPreferences.getInstance(this).markProfileSetupShown();
        LumiApplication.getApplicationInstance().createApiWithOwner(this, this)
                .getAvatar(UserRef.SELF, this::showAvatar, SetupProfilePopupActivity::onAvatarError);
    }

    void showAvatar(AvatarRequest.AvatarResult result) {
        // The avatar callback can arrive after the activity is finishing or destroyed, so the view
        // is not touched then.
        if (!LayoutUtils.isActivityUsable(this)) {
            return;
        }
        ((ImageView) findViewById(R.id.avatar)).setImageBitmap(result.bitmap);
    }

    // errors are ignored
    static void onAvatarError(VolleyError error) {
    }

    public void closeButtonClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code other than 1 and 140 is ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case 140:
                // forwarded to the profile fragment
                profileFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onProfileSaved() {
        finish();
    }

}
