package video.lumi.auth;

import com.android.volley.AuthFailureError;

/**
 * Instances of this error are thrown when an unknown error (IOException, AuthenticatorException) is raised
 * while communicating with the AccountManager
 */
public class AuthFailedUnexpectedlyException extends AuthFailureError {
}
