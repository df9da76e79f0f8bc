/*
 * A RecyclerView holder that keeps the activity and an optional ImageManager for subclasses, which
 * fill their row in bind. ListItem pairs a row's view type with the value passed to bind.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import video.lumi.fragment.bricklist.ImageManager;

/**
 * Base holder for SimpleRecyclingAdapter rows: bind receives the value of the row's ListItem.
 */
public abstract class RecyclingViewHolder<T> extends RecyclerView.ViewHolder {
    private final Activity activity;
    private final ImageManager imageManager;

    public RecyclingViewHolder(View itemView, Activity activity) {
        // Without an image manager, getImageManager returns null, so only holders that load no
        // images should use this constructor.
        this(itemView, activity, null);
    }

    public RecyclingViewHolder(View itemView, Activity activity, ImageManager imageManager) {
        super(itemView);
        this.activity = activity;
        this.imageManager = imageManager;
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * Null when the holder was built without an image manager.
     */
    protected ImageManager getImageManager() {
        return imageManager;
    }

    public abstract void bind(T item);

    /**
     * One row of a SimpleRecyclingAdapter: type is the view type, value what bind receives.
     */
    public static class ListItem {
        /**
         * The view type a SimpleRecyclingAdapter uses to choose the holder for this row.
         */
        public final int type;
        /**
         * Untyped, so the holder's bind must accept whatever value the row was built with.
         */
        public final Object value;

        public ListItem(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }
}
