/*
 * Static view helpers: dp-to-pixel conversion, scroll position checks for NestedScrollView and
 * RecyclerView, and checks for whether a fragment or activity may still be used. It also makes a
 * click fling a collapsing app bar, and widens a view's touch area through a TouchDelegate whose
 * bounds a RectModifier can reshape.
 */
package video.lumi.layout;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import video.lumi.activity.LumiActivity;

public class LayoutUtils {
    /**
     * A ready-made RectModifier for expandTouchArea.
     */
    public static final RectModifier leftEdgeModifier = LayoutUtils::biasLeftEdge;

    private static void biasLeftEdge(Rect rect) {
        // Moves the left edge three quarters of the way toward the right edge, rounding down: left
        // 0, right 100 becomes left 75, leaving only the right quarter.
        rect.left = (rect.left + 3 * rect.right) / 4;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Gives the same result as dpToPx.
     */
    public static float dipToPx(Context context, float dip){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics());
    }

    public static int maxScrollRange(NestedScrollView scrollView) {
        int scrollHeight = scrollView.getHeight();
        View view = scrollView.getChildAt(0);
        int contentHeight = view.getHeight();
        // Content shorter than the viewport gives 0 instead of a negative range.
        return Math.max(contentHeight - scrollHeight, 0);
    }

    public static float scrollFraction(NestedScrollView scrollView) {
        int top = scrollView.getScrollY();
        int scrollRange = maxScrollRange(scrollView);
        // A zero range returns 0 rather than dividing by zero; e.g. scrollY 150 with a range of
        // 600 gives 0.25.
        return scrollRange == 0 ? 0 : ((float)top) / scrollRange;
    }

    public static boolean isAtTop(RecyclerView recyclerView) {
        // The cast requires a LinearLayoutManager or a subclass; any other manager throws
        // ClassCastException.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View view = recyclerView.getChildAt(0);
        if (view != null) {
            int diff = layoutManager.getDecoratedTop(view) - ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin;

            // At top means the first visible item is position 0 and its decorated top, less its
            // top margin, is exactly 0.
            return layoutManager.findFirstVisibleItemPosition() == 0 && diff == 0;
        } else {
            return true; // Empty list is at top
        }
    }

    public static boolean isSupportFragmentUsable(Fragment fragment) {
        // The null checks come first, so the later calls are never made on a null fragment or
        // activity.
        return fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() &&
                !fragment.isRemoving() && !fragment.isDetached() && fragment.isAdded();
    }

    public static boolean isFragmentUsable(android.app.Fragment fragment) {
        return fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() &&
                !fragment.isRemoving() && !fragment.isDetached() && fragment.isAdded();
    }

    /**
     * The isDestroyed method was added in JELLY_BEAN_MR1 (API 17)
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityUsable(Activity activity) {
        boolean usable = activity != null && !activity.isFinishing();
        if (usable) {
            // isDestroyed is consulted only for LumiActivity; any other activity counts as usable
            // whenever it is not finishing.
            if (activity instanceof LumiActivity) {
                usable = !((LumiActivity) activity).isDestroyed();
            }
        }
        return usable;
    }

    public static void setupToolbarFlingOnClick(CollapsingToolbarLayout toolbarLayout, CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        toolbarLayout.setOnClickListener(view -> flingAppBar(appBarLayout, coordinatorLayout, view));
    }

    private static void flingAppBar(AppBarLayout appBarLayout, CoordinatorLayout coordinatorLayout, View view) {
        AppBarLayout.Behavior barBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout
                .getLayoutParams()).getBehavior();
        // With no Behavior attached, the click does nothing.
        if (barBehavior != null) {
            // Passes a fixed velocity of 10000 with consumed set to true and no target view.
            barBehavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, 10000, true);
        }
    }

    public static void expandTouchArea(View touchTargetView, View anchorView, RectModifier modifier) {
        // Waits for a layout pass so the anchor's hit rect has its real size.
        touchTargetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                anchorView.getHitRect(rect);
                // The hit rect comes in parent coordinates; shifting it to the origin gives the
                // anchor's own bounds. For example, (40, 10, 140, 60) becomes (0, 0, 100, 50), and
                // leftEdgeModifier then makes it (75, 0, 100, 50).
                rect.offset(-rect.left, -rect.top);
                modifier.modify(rect);
                TouchDelegate touchDelegate = new TouchDelegate(rect, touchTargetView);
                anchorView.setTouchDelegate(touchDelegate);
                // The listener removes itself, so the delegate is set only once and later layouts
                // do not replace it.
                touchTargetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Edits the rect in place before it becomes the TouchDelegate bounds.
     */
    public interface RectModifier {
        void modify(Rect rect);
    }
}
