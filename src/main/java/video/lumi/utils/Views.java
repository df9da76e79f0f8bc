/*
 * Looks up a view by id and returns it as whatever View subtype the caller assigns, inferred
 * rather than cast by hand.
 */
package video.lumi.utils;

import android.app.Activity;
import android.view.View;

public final class Views {

    private Views() {
        // This class is not publicly instantiable.
    }

    public static <T extends View> T findViewInView(View view, int id) {
        return view.findViewById(id);
    }

    public static <T extends View> T findViewInActivity(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
