/*
 * Builds row view holders for the social timeline, which accepts only view type 0 and inflates the
 * social brick layout for it.
 */
package video.lumi.fragment.bricklist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.R;
import video.lumi.api.TimelineType;

public class SocialBrickList extends BrickList {
    @Override
    public BrickViewHolder createViewHolder(ViewGroup parent,
                                            int viewType,
                                            Activity activity,
                                            ImageManager imageManager,
                                            BrickListRecyclerAdapter adapter,
                                            TimelineType timelineType) {
        switch (viewType) {
            case 0:
                // Passing the parent with attachToRoot false gives the row the parent's layout
                // params, while the RecyclerView attaches the row itself.
                View social = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_brick_social, parent, false);
                return new SocialBrickViewHolder(social, adapter, activity, imageManager, timelineType);
            // Any view type other than 0 throws, so the adapter must report 0 for every row of
            // this list.
            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }
}
