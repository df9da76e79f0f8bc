/*
 * Reads colors and drawables through the theme-taking overloads on API 23 and later, passing a
 * null theme, and through the older single-argument calls below that.
 */
package video.lumi.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class Resources {

    public static int getColorFromView(View view, int id) {
        return getColor(view.getContext(), id);
    }

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getResources().getColor(id, null);
        else
            return context.getResources().getColor(id);
    }

    public static <T extends Drawable> T getDrawableFromView(View view, int id) {
        return getDrawable(view.getContext(), id);
    }

    public static <T extends Drawable> T getDrawable(Context context, int id) {
        // The unchecked cast is to whatever Drawable type the caller assigns, so a wrong type
        // fails with ClassCastException at the call site.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (T) context.getResources().getDrawable(id, null);
        else
            return (T) context.getResources().getDrawable(id);
    }
}
