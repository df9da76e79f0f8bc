/*
 * A Volley error that carries the name of a string resource, which is resolved into localized text
 * through the application context, with a fixed English fallback when no resource has that name.
 */
package video.lumi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.android.volley.VolleyError;

public class ValidationError extends VolleyError {

    private final String resourceKey;

    public ValidationError(@NonNull String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getLocalizedText() {
        Context context = LumiApplication.getContext();
        // getIdentifier returns 0 when the app package has no string with this name.
        @StringRes
        int errorResId = context.getResources().getIdentifier(resourceKey, "string", context.getPackageName());
        // An unknown key has no resource; fall back to the generic text
        String errorText = errorResId == 0 ? null : context.getResources().getString(errorResId);
        if (errorText == null) {
            errorText = "Validation error";
        }

        return errorText;
    }
}
