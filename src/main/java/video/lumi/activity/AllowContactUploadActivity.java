/*
 * Gets the user's consent to contact upload before a subclass goes on with contact-based work.
 * requestContactPermission chooses one of three paths: it asks for the READ_CONTACTS runtime
 * permission on Android M and later, it shows an in-app dialog on older releases, or it calls
 * onContactUploadReady when consent already exists. The permission result, the dialog buttons and
 * a dialog cancel all end in acceptContactUpload or declineContactUpload. Both of these go through
 * saveContactUploadChoice, which stores the choice, sends an analytics event and then calls
 * onContactUploadChanged. After a fresh answer the subclass gets onContactUploadChanged, not
 * onContactUploadReady.
 */
package video.lumi.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;

public abstract class AllowContactUploadActivity extends LumiActivity {
    protected void requestContactPermission() {
        // M is the first release with runtime permissions; below it the consent is kept only as a
        // flag in LumiPreferences.
        final boolean isNewerReleaseWithPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        final boolean allowed;
        if (isNewerReleaseWithPermissions) {
            // allowed is true when the permission is already granted, or on older releases when
            // upload was allowed before. Only in that case does the flow go straight to
            // onContactUploadReady.
            allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        } else {
            allowed = LumiPreferences.getInstance(this).isContactUploadAllowed();
        }

        // The system prompt answers asynchronously in onRequestPermissionsResult, so nothing here
        // waits for the result.
        if (!allowed && isNewerReleaseWithPermissions) {
            // Request code 0 must match case 0 in onRequestPermissionsResult, or the answer is
            // ignored.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else if (!allowed) {
            showDialog();
        } else {
            onContactUploadReady();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 0 is handled; any other request code just passes through to super.
        switch (requestCode) {
            case 0: {
                // An empty grantResults array, as for an interrupted request, counts as a denial,
                // so a decline is saved.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    acceptContactUpload();
                } else {
                    declineContactUpload();
                }
            }
            break;
        }
    }

    final void acceptContactUpload() {
        // Drops cached follow-suggestion responses for GET and POST, so suggestions loaded after
        // consent are not served from a cache filled before it.
        VolleyCacheUtils.invalidateCache(Request.Method.GET, UserSuggestionsRequest.followSuggestionsUrl());
        VolleyCacheUtils.invalidateCache(Request.Method.POST, UserSuggestionsRequest.followSuggestionsUrl());

        saveContactUploadChoice(true);
    }

    final void declineContactUpload() {
        saveContactUploadChoice(false);
    }

    /**
     * The single place where either answer is stored and reported, so the preference and the
     * analytics event always agree.
     */
    private void saveContactUploadChoice(boolean allow) {
        LumiPreferences.getInstance(this).setContactUploadAllowed(allow);
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.Action action = allow ? Analytics.Action.AllowContactUpload : Analytics.Action.DontAllowContactUpload;
        Analytics.event(tracker, Analytics.Category.ViralityPotential, action).send();

        // The preference and the event are recorded even when LayoutUtils.isActivityUsable is
        // false; only the subclass hook is skipped.
        if (LayoutUtils.isActivityUsable(this)) {
            onContactUploadChanged(allow);
        }
    }

    /**
     * Reached only below Android M, where no system permission prompt exists.
     */
    private void showDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.allow_find_contacts)
                .content(R.string.allow_find_contacts_message)
                .positiveText(R.string.find_contacts_allow)
                .negativeText(R.string.deny)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        VolleyCacheUtils.invalidateCache(Request.Method.GET, UserSuggestionsRequest.followSuggestionsUrl());
                        VolleyCacheUtils.invalidateCache(Request.Method.POST, UserSuggestionsRequest.followSuggestionsUrl());
                        acceptContactUpload();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        declineContactUpload();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel, such as a back press or a tap outside the dialog, is saved as
                        // a decline rather than left unanswered.
                        onDialogCancelled(dialog);
                    }
                })
                .show();
    }

    private void onDialogCancelled(DialogInterface dialog) {
        declineContactUpload();
    }

    /**
     * Called only when consent already existed at the moment requestContactPermission ran.
     */
    protected abstract void onContactUploadReady();

    /**
     * Receives the choice just saved, whether it came from the system prompt or from the dialog.
     */
    protected abstract void onContactUploadChanged(boolean allow);
}
