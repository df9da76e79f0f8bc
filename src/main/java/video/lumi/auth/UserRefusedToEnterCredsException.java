package video.lumi.auth;

import com.android.volley.AuthFailureError;

/**
 * Instances of this error are thrown when an unauthenticated/unlogged-in user
 * has tried (and refused) to login or sign up from within the AccountManager
 * triggered login flow.
 */
public class UserRefusedToEnterCredsException extends AuthFailureError {
}
