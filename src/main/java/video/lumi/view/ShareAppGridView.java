/*
 * Grid of apps to share to, plus the adapter that fills it. The grid enlarges its measured height
 * to cover every row whenever a fixed column count is set. AppsListAdapter shows each app's icon
 * and label from PackageManager. Tapping a cell logs the share with the adapter's analytics
 * category and action and hands the brick to ShareApps for the chosen activity.
 */
package video.lumi.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.sharing.ShareApps;
import video.lumi.sharing.Sharing;

public class ShareAppGridView extends GridView
{
    public ShareAppGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ShareAppGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ShareAppGridView(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //GridView needs measuring to accommodate every child
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int cols = getNumColumns();
        // With AUTO_FIT there is no fixed column count to compute rows from, so the superclass
        // measurement stands.
        if(cols != AUTO_FIT)
        {
            int count = getCount();
            // Ceiling division: 7 items in 3 columns give 2 full rows plus a partial one, so 3
            // rows; the superclass's measured height is then multiplied by this row count.
            int rows = count / cols + (count % cols == 0 ? 0 : 1);//number of rows
            //TODO: add spacing measured, btw = ((rows - 1) * verticalSpacing)
            setMeasuredDimension(getMeasuredWidth(), rows * getMeasuredHeight());
        }
    }

    /**
     * Adapter of resolved share targets. resId is the cell layout, which must contain
     * sharing_app_icon and sharing_app_label. brick, category and action are fixed per adapter and
     * used on every tap.
     */
    public static class AppsListAdapter extends ArrayAdapter<ResolveInfo>
    {
        private final PackageManager packageManager;
        private final int resId;
        private final Activity activity;
        private final Brick brick;
        private final Analytics.Category category;
        private final Analytics.Action action;

        public AppsListAdapter(final Activity activity, int resId, List<ResolveInfo> data, Brick brick,
                        Analytics.Category category, Analytics.Action action) {
            super(activity, resId, data);
            this.resId = resId;
            this.activity = activity;
            this.brick = brick;
            this.category = category;
            this.action = action;
            this.packageManager = activity.getPackageManager();
        }

        /**
         * Reuses convertView when one is given, otherwise inflates resId. The click listener is
         * reset on each call, so a recycled cell shares to its current item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (convertView == null) {
                convertView = inflater.inflate(resId, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.sharing_app_icon);
            TextView label = (TextView) convertView.findViewById(R.id.sharing_app_label);

            final ResolveInfo item = getItem(position);
            icon.setImageDrawable(item.loadIcon(packageManager));
            label.setText(item.loadLabel(packageManager));
            convertView.setOnClickListener(v -> shareToApp(item, v));

            return convertView;
        }

        @SuppressWarnings("UnusedParameters") // we need v unused param
        private void shareToApp(ResolveInfo item, View v) {
            // Logs the share, with the target activity's class name, before launching it.
            Sharing.logShare(category, action, item.activityInfo.name, brick);
            ShareApps.shareTo(activity, brick, item.activityInfo);
        }
    }
}
