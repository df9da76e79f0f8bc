/*
 * Shows, for one brick, a grid of the apps that can take a share. The grid is found once, at
 * construction. Each bind wraps the given ResolveInfo list in a new
 * ShareAppGridView.AppsListAdapter, together with the brick and the analytics category and action
 * fixed at construction, and replaces the grid's previous adapter.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Brick;
import video.lumi.view.ShareAppGridView;

public class AppsListViewHolder extends RecyclingViewHolder {
    private final Brick brick;
    private final Analytics.Category category;
    private final Analytics.Action action;
    private final GridView gridView;

    public static View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.share_apps_list, parent, false);
    }

    public AppsListViewHolder(View v, Activity activity, Brick brick, Analytics.Category category, Analytics.Action action) {
        super(v, activity);
        gridView = (GridView) v.findViewById(R.id.resolver_grid);
        this.brick = brick;
        this.category = category;
        this.action = action;
    }

    public void showApps(final List<ResolveInfo> apps) {
        final ShareAppGridView.AppsListAdapter adapter = new ShareAppGridView.AppsListAdapter(getActivity(), R.layout.resolve_list_item, apps, brick, category, action);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bind(Object item) {
        // Only the cast to List is checked at run time. The element type is erased, so the
        // ResolveInfo type of the entries is not verified here.
        showApps((List<ResolveInfo>) item);
    }
}
