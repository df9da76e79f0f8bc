/*
 * Decorates a Volley error listener. On failure it builds a label from the request method, URL and
 * HTTP status, and logs that label with the exception. Unless suppressed, it sends the label as an
 * Errors/ShowError event through the application's tracker. It then forwards the same error to the
 * wrapped listener, always as the last step.
 */
package video.lumi.analytics;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import video.lumi.LumiApplication;

/**
 * Reports a failed request to analytics, then hands the error on to the wrapped listener.
 */
public class AnalyticsErrorLogger implements Response.ErrorListener {
    /**
     * Indexed by Volley's Request.Method values, GET=0 through PATCH=7; any other number, such as
     * -1, falls through to the bare number.
     */
    private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final Response.ErrorListener wrapped;
    private final String url;
    private final int method;
    private final boolean suppressErrors;

    public AnalyticsErrorLogger(Response.ErrorListener wrapped, String url, int method) {
        this(wrapped, url, method, false);
    }

    /**
     * @param suppressErrors when true the error is only logged, not sent to analytics
     */
    public AnalyticsErrorLogger(Response.ErrorListener wrapped, String url, int method, boolean suppressErrors) {
        this.wrapped = wrapped;
        this.url = url;
        this.method = method;
        this.suppressErrors = suppressErrors;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String status = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "(no response)";
        // E.g. method 2 gives "PUT", while -1 is out of range and gives "-1".
        String methodName = method >= 0 && method < METHOD_NAMES.length ? METHOD_NAMES[method] : String.valueOf(method);
        // E.g. a POST to /1/topics answered with 404 gives "POST /1/topics 404"; a failure with no
        // response ends in "(no response)".
        String label = methodName + " " + url + " " + status;
        Log.w("AnalyticsErrorLogger", "Request failed: " + label, error);

        // Suppressed errors still reach the log above and the wrapped listener; only the analytics
        // event is skipped.
        if (!suppressErrors) {
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                    Analytics.Category.Errors, Analytics.Action.ShowError, label).send();
        }

        // A null wrapped listener is allowed, and the error is then only logged and reported.
        if (wrapped != null) {
            wrapped.onErrorResponse(error);
        }
    }
}
