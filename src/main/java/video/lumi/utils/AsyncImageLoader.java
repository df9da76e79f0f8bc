/*
 * Shows a placeholder in an image view and then loads the real image into it, either through an
 * ImageManager or through a background task subclass. The view's tag holds whatever load is
 * running, and cancelLoad reads that tag to cancel the load before clearing it. A new load on the
 * same view therefore cancels the old one first. A task whose view tag has since changed drops its
 * result, because a newer load now owns the view.
 */
package video.lumi.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;

import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;

/**
 * Loads images into views asynchronously. The view's tag holds the running load (a Volley
 * request, an image container or a task), so a new load or a detach can cancel it.
 */
public class AsyncImageLoader {

    /**
     * Cancels the view's running load and shows the placeholder.
     */
    protected static void setPlaceholder(ImageView view, int placeholderRes) {
        // Cancelling first keeps a slower earlier load from replacing the placeholder afterwards.
        cancelLoad(view);
        view.setImageResource(placeholderRes);
    }

    /**
     * Picks the cancel call by the tag's runtime type; a tag of any other type, or null, is only
     * cleared.
     */
    public static void cancelLoad(ImageView view) {
        Object load = view.getTag();
        if (load instanceof Request) {
            ((Request) load).cancel();
        } else if (load instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) load).cancelRequest();
        } else if (load instanceof AsyncTask) {
            ((AsyncTask) load).cancel(true);
        }
        // With the tag cleared, a finished AsyncDrawableLoaderTask no longer matches the view in
        // onPostExecute, so its drawable is dropped.
        view.setTag(null);
    }

    /**
     * Shows the placeholder until the image at url has loaded.
     */
    public static void loadImage(ImageView view, String url, ImageManager imageManager, int placeholderRes) {
        setPlaceholder(view, placeholderRes);
        // Whatever the manager's loadImage returns becomes the tag, so the next loadImage or
        // cancelLoad on this view can cancel it when it is one of the types cancelLoad knows.
        view.setTag(imageManager.loadImage(url, view));
    }

    /**
     * Loads the drawable at the Uri that getPhotoUri returns, off the main thread, into the view. A
     * null Uri or an unreadable one leaves the view as it is.
     */
    public abstract static class AsyncDrawableLoaderTask extends AsyncTask<Void, Void, Drawable> {
        private final Context context;
        private final AsyncRoundedImageView imageView;

        public AsyncDrawableLoaderTask(Context context, AsyncRoundedImageView imageView) {
            // Keeps the application context, which outlives any activity the task was started
            // from, because the context is used on the background thread.
            this.context = context.getApplicationContext();
            this.imageView = imageView;
        }

        /**
         * Runs on the background thread inside doInBackground; returning null means there is
         * nothing to load.
         */
        protected abstract Uri getPhotoUri();

        @Override
        protected Drawable doInBackground(Void... params) {
            Uri photoUri = getPhotoUri();
            if (photoUri == null) {
                return null;
            }
            try {
                return ImageUtils.loadDrawableFromUri(context, photoUri);
            } catch (IOException e) {
                Log.w("AsyncImageLoader", "Cannot load " + photoUri, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // Shows the drawable only if this task is still the view's tag. Whoever starts the
            // task must set it as the tag, or the drawable is never shown; a cancelLoad or a newer
            // load replaces the tag, and then the stale result is ignored.
            if (drawable != null && imageView.getTag() == this) {
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
