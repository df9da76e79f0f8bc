/*
 * Grid list whose column count follows its own measured width. At construction it reads the
 * standard android:columnWidth attribute into columnWidth and installs a one-span
 * GridLayoutManager. After that, every measure pass divides the measured width by that column
 * width and sets the span count. Without the attribute, columnWidth stays -1 and the grid keeps a
 * single column.
 */
package video.lumi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Able to fill the spaces with a matching number of columns, Using the 'columnWidth' property
 * to specify the required width. Such as: <br/>
 * {@code android:columnWidth="@dimen/your_dimen"}
 */
public class AutofitRecyclerView extends RecyclerView {
    /**
     * Column width in pixels; -1 means unset, which turns off span recalculation in onMeasure.
     */
    private int columnWidth = -1;
    private GridLayoutManager layoutManager;

    public AutofitRecyclerView(Context context) {
        super(context);
        initLayout(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }

    private void initLayout(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Index 0 refers to the only entry in attrsArray; a missing attribute yields the -1
            // default.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division rounds down, and the floor of 1 keeps the span count valid when the
            // view is narrower than one column; for example 1000 px wide with 300 px columns gives
            // 3 spans.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
