/*
 * Base class for the interstitial cards, giving subclasses a static helper that reads the stored
 * swipe count.
 */
package video.lumi.swipe.popup;

import android.content.Context;

import video.lumi.preferences.LumiPreferences;
import video.lumi.swipe.SwipeableFragment;

abstract class SwipeInterstital extends SwipeableFragment {

    protected static long getSwipeCount(Context context) {
        LumiPreferences preferences = LumiPreferences.getInstance(context);
        return preferences.getSwipeCount();
    }
}
