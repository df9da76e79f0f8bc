/*
 * An LRU map from URL to bitmap that serves as Volley's image cache, counting each entry by its
 * byte size so the limit passed in is a byte budget.
 */
package video.lumi.fragment.bricklist;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

public class InMemoryImageCache
	extends LruCache<String, Bitmap>
	implements ImageLoader.ImageCache {

	private static String TAG = "InMemoryImageCache";

	public InMemoryImageCache(int maxSize) {
		super(maxSize);

		Log.i(TAG, "Created InMemoryImageCache, max " + maxSize + " bytes.");
	}

	/**
	 * For example, a bitmap with 400 bytes per row and 50 rows weighs 20,000 bytes.
	 */
	protected int bitmapSize(String url, Bitmap value) {
		// bytes per row of pixels * rows
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	protected void entryRemoved(
		boolean evicted,
		String url, Bitmap oldValue,
		Bitmap newValue
	) {
		onEntryRemoved(evicted, url, oldValue, newValue);
	}

	@Override
	protected int sizeOf(String s, Bitmap bitmap) {
		return bitmapSize(s, bitmap);
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

	/**
	 * Hook called on every removal or replacement; it only forwards to LruCache's default.
	 */
	protected void onEntryRemoved(
		boolean evicted,
		String url,
		Bitmap oldValue,
		Bitmap newValue
	) {
		super.entryRemoved(evicted, url, oldValue, newValue);
	}
}
