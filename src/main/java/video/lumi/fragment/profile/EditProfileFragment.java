/*
 * Loads the signed-in user's profile and avatar, lets the user edit username, name, email and
 * avatar, and saves the changes through LumiApi. The form stays hidden behind a progress view
 * until both profileLoaded and avatarReady are set, whichever load finishes last. A
 * CONFIRMATION_MODE intent extra picks between confirmation mode, which hides the avatar and reads
 * the profile from the API, and edit mode, which refreshes the profile through ProfileManager and
 * fetches the avatar. Saving validates the fields and sends updateProfile. On success it renames
 * the local account and, if a new image was picked, scales it, encodes it as PNG off the main
 * thread and uploads it. Only after that is the host activity, which must implement
 * ProfileEditedListener, told the profile was saved.
 */
package video.lumi.fragment.profile;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LoginActivity;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.AvatarRequest.AvatarResult;
import video.lumi.api.requests.ProfileRequest;
import video.lumi.auth.LumiAccount;
import video.lumi.auth.LumiAuth;
import video.lumi.layout.LayoutUtils;
import video.lumi.profile.ProfileManager;
import video.lumi.profile.UserProfile;
import video.lumi.utils.ImageUtils;

public class EditProfileFragment extends Fragment {

    private static final String TAG = "EditProfileActivity";

    /**
     * Set in onAttach from the host activity and called only by notifyProfileSaved.
     */
    private ProfileEditedListener listener;
    /**
     * Package-private so SaveAvatarTask can upload through it; created in onCreateView before
     * either setup method issues requests.
     */
    LumiApi lumiApi;

    private View contentView;
    private View progressView;
    private EditText usernameField;
    private EditText nameField;
    private EditText emailField;
    private ImageView avatarView;
    private Button saveButton;
    /**
     * profileLoaded and avatarReady are the two gates checked by showContentIfReady.
     */
    private boolean profileLoaded;
    private boolean avatarReady;
    /**
     * False only after onActivityResult installs a newly picked image; updateAccountAndAvatar
     * reads it to decide whether an upload is needed.
     */
    boolean avatarOnServer;

    /**
     * Host activities must implement this or onAttach throws.
     */
    public interface ProfileEditedListener {
        void onProfileSaved();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with a message naming the activity.
            listener = (ProfileEditedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ProfileEditedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

        View result = layoutInflater.inflate(R.layout.activity_edit_profile, viewGroup, false);

        // Both flags are reset on every view creation, so a recreated view stays hidden until its
        // own loads finish.
        profileLoaded = false;
        avatarReady = false;
        contentView = result.findViewById(R.id.edit_profile_page);
        progressView = result.findViewById(R.id.progress_layout);

        usernameField = (EditText) result.findViewById(R.id.edit_username);
        nameField = (EditText) result.findViewById(R.id.edit_name);
        emailField = (EditText) result.findViewById(R.id.edit_email);
        avatarView = (ImageView) result.findViewById(R.id.edit_avatar);

        final View avatarLayout = result.findViewById(R.id.edit_avatar_layout);

        saveButton = (Button) result.findViewById(R.id.save_button);

        saveButton.setOnClickListener(EditProfileFragment.this::onSaveClicked);

        // Content starts hidden; only showContentIfReady or showError make it visible again.
        contentView.setVisibility(View.GONE);

        LumiApplication app = LumiApplication.getApplicationInstance();

        lumiApi = app.createApiWithOwner(getActivity(), this);

        // A missing extra reads as false, which selects edit mode.
        final boolean confirmationMode = getActivity().getIntent().getBooleanExtra("CONFIRMATION_MODE", false);

        result.findViewById(R.id.alternate_avatar_link).setOnClickListener(EditProfileFragment.this::onLoginClicked);

        // Runs before either setup path; with no valid account it throws IllegalStateException and
        // view creation fails.
        fillUsername();

        if (confirmationMode) {
            setupConfirmationMode(result, avatarLayout);
        } else {
            setupEditMode(result, avatarLayout);
        }

        return result;
    }

    final void onSaveClicked(View view) {
        saveProfile();
    }

    final void onLoginClicked(View view) {
        // The email field's text is handed to LoginActivity as the username.
        String username = emailField.getText().toString();

        LoginActivity.start(getActivity(), username);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lumiApi.cancelRequests();
    }

    private void fillUsername() {
        LumiAccount account = LumiAuth.getValidAccount(getActivity());

        if (account != null) {
            usernameField.setText(account.getUsername(getActivity()));
        } else {
            throw new IllegalStateException("Attempting to edit the profile without an account.");
        }
    }

    /**
     * The avatar section is hidden and avatarReady is set at once, so only the profile request
     * gates the form.
     */
    protected void setupConfirmationMode(View result, View avatarLayout) {

        saveButton.setText(getString(R.string.confirm));

        avatarLayout.setVisibility(View.GONE);
        avatarReady = true;
        // Nor is there a picked avatar to upload on save.
        avatarOnServer = true;

        profileLoaded = false;
        // A failed load goes to showError, which reveals the form even though profileLoaded stays
        // false.
        lumiApi.getUserProfile(UserRef.SELF, this::onProfileLoaded,
                               this::showError);
    }

    final void onProfileLoaded(ProfileRequest.ProfileResult profile) {
        nameField.setText(profile.name);
        // An empty server email is replaced by a device account address through getDefaultEmail.
        emailField.setText(getDefaultEmail(profile.email));
        profileLoaded = true;
        showContentIfReady();
    }

    /**
     * Starts two independent loads, profile and avatar; the form appears only when both callbacks
     * have set their flag, in either order.
     */
    protected void setupEditMode(View result, View avatarLayout) {
        saveButton.setText(getString(R.string.save));

        avatarLayout.setVisibility(View.VISIBLE);
        avatarLayout.setOnClickListener(EditProfileFragment.this::onPickAvatarClicked);
        avatarLayout.findViewById(R.id.edit_avatar_caption).setOnClickListener(
                EditProfileFragment.this::onPickAvatarClicked);

        ProfileManager.refreshProfile(getContext(), this::onUserProfileLoaded);

        lumiApi.getAvatar(UserRef.SELF, this::onAvatarLoaded,
                          this::onAvatarError);
    }

    final void onUserProfileLoaded(UserProfile user) {
        // When LayoutUtils reports the fragment unusable, the result is ignored and profileLoaded
        // stays false.
        if (LayoutUtils.isSupportFragmentUsable(this)) {
            // The device default is used only when both name and email are empty. For example, a
            // profile with name "" and email "" gets the first email-shaped device account, while
            // name "Ann" with email "" keeps the empty email.
            String emailRead = user.name.isEmpty() && user.email.isEmpty()
                               ? getDefaultEmail(user.email)
                               : user.email;
            nameField.setText(user.name);
            emailField.setText(emailRead);
            profileLoaded = true;
            showContentIfReady();
        }
    }

    final void onAvatarLoaded(AvatarResult avatar) {
        avatarView.setImageBitmap(avatar.bitmap);
        avatarReady = true;
        avatarOnServer = true;

        showContentIfReady();
    }

    final void onAvatarError(VolleyError error) {
        // A 404 means no avatar is stored: the layout's image stays, and nothing is marked for
        // upload. Any other failure goes to showError.
        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
            avatarReady = true;
            avatarOnServer = true;
            showContentIfReady();
        } else {
            showError(error);
        }
    }

    /**
     * All three fields are checked on every save so each can show its own error. Valid fields get
     * their error cleared to null, so hasErrors reflects only this pass.
     */
    public void saveProfile() {
        String username = usernameField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();

        if (username.isEmpty()) {
            usernameField.setError(getString(R.string.error_missing_username));
        } else if (!LumiAccount.isValidUsername(username)) {
            usernameField.setError(getString(R.string.error_invalid_username));
        } else {
            usernameField.setError(null);
        }

        if (name.isEmpty()) {
            nameField.setError(getString(R.string.error_missing_name));
        } else {
            nameField.setError(null);
        }

        if (email.isEmpty()) {
            emailField.setError(getString(R.string.error_missing_email));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.error_email_invalid));
        } else {
            emailField.setError(null);
        }

        boolean hasErrors = usernameField.getError() != null || nameField.getError() != null ||
                            emailField.getError() != null;

        if (!hasErrors) {
            // The form is swapped for the progress view while the request runs; onSaveError or
            // showError bring it back.
            contentView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);

            lumiApi
                    .updateProfile(username, name, email,
                                   result -> updateAccountAndAvatar(username, result),
                                   this::onSaveError);

            // The name is written into the activity's intent as soon as the request is sent,
            // before the server has answered.
            getActivity().getIntent().putExtra("name", name);

            // analytics
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Profile,
                    Action.ProfileSaved)
                    .send();
        }
    }

    /**
     * Runs only after the server accepted the profile; its Boolean result is ignored. The local
     * account is renamed only at this point, and a missing account throws.
     */
    private void updateAccountAndAvatar(String username, Boolean unused) {
        LumiAccount account = LumiAuth.getValidAccount(getActivity());

        if (account != null) {
            account.setUsername(getActivity(), username);
        } else {
            throw new IllegalStateException("Attempting to update an account that doesn't exist.");
        }


        if (!avatarOnServer) {
            // The cast requires the avatar view to hold a RoundedDrawable, which is the task's
            // parameter type. In this branch the listener is notified later by onAvatarUploaded
            // instead.
            new SaveAvatarTask(this).execute((RoundedDrawable) this.avatarView.getDrawable());
        } else {
            notifyProfileSaved();
        }
    }

    final void onSaveError(VolleyError error) {
        // An email clash keeps the user on the form with the field marked and the keyboard hidden,
        // and shows no toast. Other errors mark the username when the server names it, then fall
        // through to the generic showError.
        if (isEmailTaken(error)) {
            emailField.setError(getString(R.string.error_email_taken));
            showContentIfReady();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Profile,
                    Action.ProfileEmailAlreadyExist)
                    .send();
        } else {
            if (isUsernameInvalid(error)) {
                usernameField.setError(getString(R.string.error_username_invalid));
            } else if (isUsernameTaken(error)) {
                usernameField.setError(getString(R.string.error_username_taken));
            }
            showError(error);
        }
    }

    /**
     * Decodes the response body with the charset from its headers and returns its "error" string.
     * It returns null with no response, an unsupported charset, a non-JSON body or no "error" key.
     * For example, the body {"error":"username_invalid"} gives "username_invalid", which makes
     * isUsernameInvalid true.
     */
    private static String parseErrorMessage(VolleyError error) {
        String message = null;

        if (error.networkResponse != null) {
            try {
                String jsonString = new String(error.networkResponse.data,
                                               HttpHeaderParser.parseCharset(error.networkResponse.headers));
                JSONObject jsonObject = new JSONObject(jsonString);

                if (jsonObject.has("error")) {
                    message = jsonObject.getString("error");
                }
            } catch (UnsupportedEncodingException e) {
                // unknown charset: no message
            } catch (JSONException e) {
                // not JSON
            }
        }
        return message;
    }

    private static boolean isEmailTaken(VolleyError error) {
        return "email_address_not_available".equals(parseErrorMessage(error));
    }

    private static boolean isUsernameInvalid(VolleyError error) {
        return "username_invalid".equals(parseErrorMessage(error));
    }

    private static boolean isUsernameTaken(VolleyError error) {
        return "username_not_available".equals(parseErrorMessage(error));
    }

    /**
     * Static, so it reaches the fragment only through the explicit field set in its constructor.
     */
    static class SaveAvatarTask extends AsyncTask<RoundedDrawable, Integer, byte[]> {
        final EditProfileFragment fragment;

        SaveAvatarTask(EditProfileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected byte[] doInBackground(RoundedDrawable... drawables) {
            byte[] bitmapBytes = null;
            // Only the first drawable is used; a null source bitmap yields null, which
            // onPostExecute logs and skips.
            Bitmap bitmap = drawables[0].getSourceBitmap();
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bitmapBytes = bos.toByteArray();
            }
            return bitmapBytes;
        }

        // Resize bitmap to fit in as a square x256
        private Bitmap scaleBitmap(Bitmap bitmap) {
            final int biggestSide = 256;
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            int newImageWidth = biggestSide;
            int newImageHeight = biggestSide;

            // The longer side becomes 256 and the shorter keeps the aspect ratio, truncated to
            // int. For example, 1024x768 gives 768/1024*256 = 192, so the result is 256x192. A
            // square gives 256x256, and 100x50 is enlarged to 256x128.
            if (imageHeight > imageWidth) {
                newImageWidth = (int) (((float) imageWidth / imageHeight) * biggestSide);
            } else if (imageWidth > imageHeight) {
                newImageHeight = (int) (((float) imageHeight / imageWidth) * biggestSide);
            }

            return Bitmap.createScaledBitmap(bitmap, newImageWidth, newImageHeight, false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(byte[] bitmapBytes) {
            // Runs on the main thread. If the fragment is no longer usable, the bytes are dropped:
            // nothing is uploaded and the listener is not notified.
            if (bitmapBytes != null) {
                if (LayoutUtils.isSupportFragmentUsable(fragment)) {
                    // The encoded avatar is put into the activity's intent before the upload
                    // result is known.
                    fragment.getActivity().getIntent().putExtra("avatar", bitmapBytes);

                    fragment.lumiApi.uploadAvatar(bitmapBytes, this::onAvatarUploaded, error -> showUploadError(fragment, error));
                }
            } else {
                Log.w(TAG, "Got null avatar image - doing nothing.");
            }
        }

        /**
         * Marking the avatar as on the server stops a later save from uploading it again.
         */
        final void onAvatarUploaded(Boolean unused) {
            fragment.avatarOnServer = true;
            fragment.notifyProfileSaved();
        }

        static void showUploadError(EditProfileFragment fragment, VolleyError error) {
            // Upload failures restore the form through the fragment's showError.
            fragment.showError(error);
        }
    }

    public void onPickAvatarClicked(View v) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                 PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // This code must equal the local constant in onRequestPermissionsResult, since that
            // method matches on it.
            final int REQUEST_READ_EXTERNAL_STORAGE = 0;
            requestPermissions(
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            openImagePicker();
        }
    }

    private void openImagePicker() {
        // This code must equal the local constant in onActivityResult for the picked image to be
        // handled.
        final int PICK_AVATAR_REQUEST = 1;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_avatar)), PICK_AVATAR_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; an empty array, as from a cancelled request, counts as
        // denied.
        boolean granted = grantResults.length > 0 &&
                          grantResults[0] == PackageManager.PERMISSION_GRANTED;

        final int REQUEST_READ_EXTERNAL_STORAGE = 0;

        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE:
                if (granted) {
                    openImagePicker();
                } else {
                    Toast.makeText(getContext(), R.string.error_permission_denied, Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success is judged by data and its URI being non-null, not by resultCode.
        final int PICK_AVATAR_REQUEST = 1;

        Activity activity = getActivity();
        switch (requestCode) {
            case PICK_AVATAR_REQUEST:
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Log.i(TAG, "Loading image from " + uri.toString());
                        try {
                            InputStream is = activity.getContentResolver().openInputStream(uri);
                            is = new BufferedInputStream(is);
                            Bitmap bitmap;
                            try {
                                // The cast holds because the stream was just wrapped. The finally
                                // block closes it whether decoding returns or throws.
                                bitmap = ImageUtils.decodeSampled((BufferedInputStream) is, 1024, 1024);
                            } finally {
                                is.close();
                            }

                            // A null decode leaves both the displayed image and avatarOnServer
                            // unchanged.
                            if (bitmap != null) {
                                avatarView.setImageBitmap(bitmap);
                                // Marks that the next successful save must upload this image.
                                this.avatarOnServer = false;
                                // analytics
                                Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                                        Category.Profile, Action.ProfileChangeAvatar)
                                        .send();
                            }
                        } catch (IOException e) {
                            // An open or read failure, including a missing file, is only logged,
                            // and the previous avatar stays.
                            Log.e(TAG, "Couldn't get selected image", e);
                        }
                    } else {
                        Log.w(TAG, "Couldn't get an image: we got an intent but the uri was null");
                    }
                }
                break;
        }
    }

    private void showContentIfReady() {
        // Both loads must have reported, and either may arrive first.
        if (profileLoaded && avatarReady) {
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once the profile and any new avatar are saved; the progress view is left as it is.
     */
    final void notifyProfileSaved() {
        listener.onProfileSaved();
        Toast.makeText(getActivity(), getString(R.string.save_profile_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Any failure reveals the form and hides the progress view, even when loads are incomplete, so
     * the form can appear with empty fields.
     */
    final void showError(VolleyError volleyError) {
        Log.w(TAG, volleyError);

        contentView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.loading_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * A non-empty input is returned unchanged. Otherwise it returns the first device account name
     * matching the email pattern, or the empty input when none matches.
     */
    private String getDefaultEmail(String defaultEmail) {
        String emailRead = defaultEmail;
        if (defaultEmail.isEmpty()) {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emailRead = account.name;
                    break;
                }
            }
        }
        return emailRead;
    }
}
