/*
 * Holder for fixed content. create inflates the given layout, and binding any item leaves the view
 * unchanged.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class StaticViewHolder extends RecyclingViewHolder<Object> {
    @Override
    public void bind(Object object) {
        // Do nothing.
    }

    public static StaticViewHolder create(Activity activity, LayoutInflater inflater, ViewGroup parent, int layoutId) {
        View view = inflater.inflate(layoutId, parent, false);
        return new StaticViewHolder(view, activity);
    }

    /**
     * The constructor is private, so instances come only from create.
     */
    private StaticViewHolder(View view, Activity activity) {
        super(view, activity);
    }
}
