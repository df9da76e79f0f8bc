package video.lumi.timeline;

import android.support.v7.widget.GridLayoutManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import video.lumi.view.viewholder.SimpleRecyclingAdapter;

// Lets the listed item view types span the whole grid row
class TimelineDashboardActivity$FullWidthSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final GridLayoutManager layoutManager;
        private final SimpleRecyclingAdapter adapter;

        TimelineDashboardActivity$FullWidthSpanSizeLookup(GridLayoutManager layoutManager, SimpleRecyclingAdapter adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        /**
         * View types 3, 6 and 7 take every span of a row. Any other type takes one column.
         */
        private static final Set<Integer> itemTypesFullWidth = new HashSet<>(Arrays.asList(
                3, 6, 7));

        @Override
        public int getSpanSize(int position) {
            // The span count is read on each call, so it follows later changes to the layout
            // manager.
            int type = adapter.getItemViewType(position);
            return itemTypesFullWidth.contains(type) ? layoutManager.getSpanCount() : 1;
        }
    }
