/*
 * ViewPager that shrinks, darkens and desaturates neighbouring pages through a page transformer.
 * It also holds two fragment adapters, one reading bricks from a Timeline and one from a
 * replaceable Brick array. Both extend a base adapter that remembers the primary PageFragment and
 * reports every item as POSITION_NONE, so a data change rebuilds all pages rather than reusing
 * them.
 */
package video.lumi.swipe;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.timeline.Timeline;

public class CarouselViewPager extends ViewPager {

  public CarouselViewPager(Context context) {
    super(context);
    init();
  }

  public CarouselViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    // Keeps one page on each side alive, so neighbours are already laid out when the transformer
    // styles them.
    setOffscreenPageLimit(1);
    setPageTransformer(true, new ZoomOutPageTransformer());
  }

  public abstract static class BaseSlidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page last set as primary by ViewPager; null until the first setPrimaryItem call.
     */
    private PageFragment currentFragment;

    public BaseSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public PageFragment getCurrentFragment() {
      return currentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      if (getCurrentFragment() != object) {
        // The cast requires every page object to be a PageFragment.
        currentFragment = (PageFragment) object;
      }
      super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged, so
      // new data always shows at the cost of rebuilding fragments.
      return POSITION_NONE;
    }
  }

  public static class TimelineSlidePagerAdapter extends BaseSlidePagerAdapter {

    private final Timeline timeline;

    public TimelineSlidePagerAdapter(FragmentManager fm, Timeline timeline) {
      super(fm);

      this.timeline = timeline;
    }

    @Override
    public Fragment getItem(int position) {
      // Only Site timelines pass false as the last argument; every other type passes true.
      boolean willBeBackwardsTimeline = timeline.getTimelineType() != TimelineType.Site;

      return PageFragment.newInstance(timeline.get(position), false, willBeBackwardsTimeline);
    }

    @Override
    public int getCount() {
      return timeline.size();
    }
  }

  public static class BrickListSlidePagerAdapter extends BaseSlidePagerAdapter {

    /**
     * Starts empty so getCount is 0 before setBricks is called.
     */
    private Brick[] bricks = new Brick[0];

    public BrickListSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return PageFragment.newInstance(bricks[position], false, true);
    }

    @Override
    public int getCount() {
      return bricks.length;
    }

    /**
     * Replaces the array and notifies; since getItemPosition returns POSITION_NONE, every existing
     * page is rebuilt.
     */
    public void setBricks(Brick[] bricks) {
      this.bricks = bricks;
      notifyDataSetChanged();
    }
  }

  /**
   * Transformation that changes scale and darkens and desaturates other pages.
   */
  private static class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private final Paint paint = new Paint();

    @Override
    public void transformPage(View view, float position) {
      // Positions at -1 or beyond, or 1 or beyond, are off screen; between them the page is at
      // least partly visible, with 0 meaning centered.
      if ((position <= -1) || (position >= 1)) {
        // Page is not visible -> disable hardware layer.
        if (Build.VERSION.SDK_INT >= 21) {
          setLayerHardware(view, false);
          applyDesaturation(view, 0);
        }
      } else {
        // Modify the default slide transition to shrink the page.
        final float sizeFactor = Math.max(0.9f, 1 - Math.abs(position));
        view.setScaleX(sizeFactor);
        view.setScaleY(sizeFactor);

        if (Build.VERSION.SDK_INT >= 21) {
          setLayerHardware(view, true);
          // Change desaturation factor only for lollipop or higher.
          final float saturationFactor = Math.max(0.75f, 1 - Math.abs(position));
          applyDesaturation(view, saturationFactor);
        }
      }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void applyDesaturation(View view, float factor) {
      // Shifts every colour channel towards black as the factor drops.
      final float translation = 255f * factor + -255f;
      // For factor 0.8 the translation is 255 * 0.8 - 255 = -51 on red, green and blue; factor 1
      // gives 0 and leaves colours unchanged, factor 0 gives -255.
      float[] array = {
          1, 0, 0, 0, translation,
          0, 1, 0, 0, translation,
          0, 0, 1, 0, translation,
          0, 0, 0, 1, 0,
      };
      final ColorMatrix cm = new ColorMatrix(array);
      final ColorMatrix filterMatrix = new ColorMatrix();
      filterMatrix.setSaturation(factor);
      // postConcat applies the saturation matrix after the darkening matrix, so the filter darkens
      // first and then desaturates.
      cm.postConcat(filterMatrix);
      final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
      // A single Paint field serves every page this transformer touches, and each call replaces
      // its filter.
      paint.setColorFilter(filter);
      view.setLayerPaint(paint);
    }

    private static void setLayerHardware(View view, boolean enableHardware) {
      // A layer paint only affects a view drawn into a layer, so visible pages get a hardware
      // layer and off-screen pages drop theirs.
      view.setLayerType(enableHardware ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
    }
  }

}
