/*
 * Creates an anonymous account through a chain of asynchronous steps: the backend issues instant
 * sign-up credentials, those are exchanged for auth tokens, and the tokens create a local account.
 * After that the profile is stored, push registration starts, and a device-profile update is sent.
 * Each step starts from the previous step's response callback. Any failure in sign-up, login or
 * account creation goes through onAccountInitFailed, which tracks an error event and runs the
 * failure callback. The profile update's outcome is only logged and never changes which callback
 * runs.
 */
package video.lumi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.requests.InstantSignUpRequest.InstantSignupResult;
import video.lumi.api.requests.TokenRequest.AuthDetails;
import video.lumi.auth.LumiAccount;
import video.lumi.auth.LumiAuth;
import video.lumi.gcm.GcmRegistrationIntentService;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.utils.AndroidProfileUtils;
import video.lumi.utils.AndroidProfileUtils.AndroidProfile;
import video.lumi.utils.NetworkUtils;

/**
 * Creates anonymous user account.
 */
public class RegisterAndBootstrap {

    private static String TAG = "RegisterAndBootstrap";

    private final Context mContext;
    @NonNull
    private final LumiApi lumiApi;
    @NonNull
    private final Tracker analyticsTracker;
    /**
     * Runs once the local account exists and the profile update has been requested, without
     * waiting for that update's response.
     */
    private final Runnable onSuccess;
    /**
     * Runs at the end of onAccountInitFailed, after the error has been logged and tracked.
     */
    private final Runnable onFailure;

    public RegisterAndBootstrap(Context context, @NonNull LumiApi lumiApi,
                                @NonNull Tracker analyticsTracker,
                                Runnable onSuccess, Runnable onFailure) {
        mContext = context;
        this.lumiApi = lumiApi;
        this.analyticsTracker = analyticsTracker;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    /**
     * Returns at once, and the outcome arrives only through onSuccess or onFailure.
     */
    public void registerAsInstantUser() {
        Log.d(TAG, "Registering as instant user.");

        lumiApi.signUpInstantly(
                response -> handleInstantSignupResult(response),
                error -> onAccountInitFailed(error));
    }

    private void handleInstantSignupResult(InstantSignupResult response) {
        trackOnboardingEvent(Action.RabProgress, "registration success");

        // An invalid username stops the chain before login. Two error events are sent: this one
        // with the username, then "Unknown error" from onAccountInitFailed, because the error
        // passed is null.
        if (!LumiAccount.isValidUsername(response.username)) {
            Log.e(TAG, "Invalid username to create account.");
            trackOnboardingEvent(Action.RegisterAndBootstrapError, "Invalid username: " + response.username);
            onAccountInitFailed(null);
            return;
        }

        loginWithCredentials(response.username, response.password);
    }

    private void loginWithCredentials(String username, String password) {
        lumiApi.requestAuthToken(username, password,
                response -> onLoginSuccess(response),
                error -> onAccountInitFailed(error));
    }

    private void onLoginSuccess(AuthDetails details) {
        trackOnboardingEvent(Action.RabProgress, "login success");
        createAccountFromAuth(details);
    }

    private void createAccountFromAuth(AuthDetails details) {
        LumiAccount account;
        // An IllegalStateException from account creation is treated like any other non-HTTP
        // failure.
        try {
            // CREATE ACCOUNT
            account = LumiAuth.createAccount(mContext, details.username,
                    details.access_token, details.ghost_token,
                    true);

        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to create account.", e);
            onAccountInitFailed(null);
            return;
        }
        // This event is sent before the null check, so it is recorded even when the account turns
        // out to be null.
        trackOnboardingEvent(Action.RabProgress, "created account");

        if (account != null) {

            // account has been created
            ProfilePreferences.storeProfile(mContext,
                    details.id, details.username);
            // Push registration starts only after the profile id and username are stored.
            GcmRegistrationIntentService.start(mContext);

            // This only issues an asynchronous request, so onSuccess runs before the update
            // finishes.
            updateUserProfile();

            // start next step
            onSuccess.run();
        } else {
            onAccountInitFailed(null);
        }
    }

    /**
     * A null error stands for non-HTTP failures and is tracked as "Unknown error". An HTTP error
     * is tracked with its status code, for example a 409 response gives "Account init failed:
     * 409", or "(no response)" when no response arrived. onFailure runs in every case.
     */
    final void onAccountInitFailed(VolleyError error) {
        if (error != null) {
            NetworkUtils.logVolleyError(TAG, "Lumi account init failed with HTTP error", error);
            if (error.networkResponse == null) {
                trackOnboardingEvent(Action.RegisterAndBootstrapError, "Account init failed: (no response)");
            } else {
                int statusCode = error.networkResponse.statusCode;
                trackOnboardingEvent(Action.RegisterAndBootstrapError, "Account init failed: " + statusCode);
            }
        } else {
            Log.e(TAG, "Failed to init Lumi Account.");
            trackOnboardingEvent(Action.RegisterAndBootstrapError, "Unknown error");
        }

        onFailure.run();
    }


    /**
     * Asks Lumi backend to populate user's profile with details available on device.
     */
    private void updateUserProfile() {
        // LOAD user profile details from Android
        boolean permissionGranted = ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        // Without the contacts permission no device profile is read, so name and email stay null
        // and a warning is logged instead.
        AndroidProfile androidProfile = permissionGranted
                ? AndroidProfileUtils.getProfile(mContext)
                : null;

        String name = null;
        String email = null;
        if (androidProfile != null) {
            name = androidProfile.getName();
            email = androidProfile.getEmail();
            // Only whether each value exists is tracked, for example "has name = true has email =
            // false", never the values themselves.
            trackOnboardingEvent(Action.AutoUserProfileUpdate,
                    "has name = " + (name != null) + " has email = " + (email != null));
        } else {
            Log.w(TAG, "Cannot retrieve user profile.");

        }

        // UPDATE user profile with those details
        Log.d(TAG, "Updating user details: name=" + name + " email=" + email + " isPrivate=" + null);
        // The request is sent even when name and email are both null.
        lumiApi.updateProfile(null, name, email, null, null,
                response -> onProfileUpdated(response),
                error -> onProfileUpdateFailed(error));
    }

    /**
     * A successful profile update needs no further action.
     */
    private static void onProfileUpdated(Boolean response) {
    }

    /**
     * Failures are only logged and do not affect onboarding, which has already succeeded.
     */
    final void onProfileUpdateFailed(VolleyError error) {
        Log.e(TAG, "Cannot update user details. Email already taken: " + isEmailTaken(error), error);
    }

    /**
     * The error body is decoded with the charset from the response headers and parsed as JSON. The
     * result is true only when its "error" field equals "email_address_not_available". A missing
     * response, a decoding failure or a parsing failure all give false.
     */
    private boolean isEmailTaken(VolleyError error) {
        boolean answer = false;
        if (error.networkResponse != null) {
            try {
                String decodedResponse;
                decodedResponse = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                JSONObject json = new JSONObject(decodedResponse);

                answer = "email_address_not_available".equals(json.getString("error"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
            }
        }
        return answer;
    }

    private void trackOnboardingEvent(Action action, String label) {
        Analytics.event(analyticsTracker,
                Category.Onboarding, action,
                label)
                .send();
    }
}
