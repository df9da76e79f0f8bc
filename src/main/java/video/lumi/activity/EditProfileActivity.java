/*
 * Shows the profile editor in a toolbar screen. It finishes with OK once the editor reports a
 * save, or with no result when the back arrow is pressed.
 */
package video.lumi.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import video.lumi.R;
import video.lumi.fragment.profile.EditProfileFragment;
import video.lumi.utils.Views;

/**
 * Hosts EditProfileFragment. On save the fragment has written "name" (and "avatar" when a new one
 * was picked) into this activity's intent, which goes back to the caller as the OK result.
 */
public class EditProfileActivity extends LumiActivity implements EditProfileFragment.ProfileEditedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_screen);

        Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_edit_profile_screen_container, new EditProfileFragment())
                    .commit();
        }
    }

    final void onNavigationClick(View v) {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    @Override
    public void onProfileSaved() {
        // The activity's own launch intent, now holding the fields the fragment added, is sent
        // back as the result data, so the caller reads the new name and avatar from it.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
