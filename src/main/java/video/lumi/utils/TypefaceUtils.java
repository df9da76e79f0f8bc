/*
 * Holds font assets as lazily loaded typefaces and applies them to text views. preloadTypefaces
 * walks allTypefaces so that later applyTypeface calls hit the cache. A typeface left out of that
 * array still loads, but only on its first applyTypeface.
 */
package video.lumi.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 *   This class makes it easier to apply typefaces to views
 */
public class TypefaceUtils {

    public static final LazyTypeface polyRegular = new LazyTypeface("fonts/Poly-Regular.ttf");
    public static final LazyTypeface sourceSansRegular = new LazyTypeface("fonts/SourceSansPro-Regular.ttf");
    public static final LazyTypeface sourceSansSemibold = new LazyTypeface("fonts/SourceSansPro-Semibold.ttf");

    private static LazyTypeface[] allTypefaces = new LazyTypeface[] {
            polyRegular,
            sourceSansRegular,
            sourceSansSemibold,
    };

    public static void preloadTypefaces(AssetManager assetManager) {
        for (LazyTypeface lazyTypeface : allTypefaces)
            lazyTypeface.loadTypeface(assetManager);
    }

    public static void applyTypeface(TextView view, LazyTypeface lazyTypeface) {
        view.setTypeface(lazyTypeface.loadTypeface(view.getContext().getAssets()));
        // Subpixel text positioning is switched on for every view given a typeface here.
        view.getPaint().setSubpixelText(true);
    }

    // Loads the typeface from the assets on first use and caches it.
    public static class LazyTypeface {

        private Typeface cachedTypeface;
        private final String assetPath;

        LazyTypeface(String assetPath) {
            this.assetPath = assetPath;
        }

        Typeface loadTypeface(AssetManager assetManager) {
            // Each instance reads its asset once and then returns the same Typeface for every
            // AssetManager passed in.
            if (cachedTypeface == null)
                cachedTypeface = Typeface.createFromAsset(assetManager, assetPath);
            return cachedTypeface;
        }
    }
}
