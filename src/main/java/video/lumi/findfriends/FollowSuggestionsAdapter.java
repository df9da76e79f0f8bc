/*
 * Maps each list item's view type to a view holder for the suggestion lists; the items themselves
 * are held by SimpleRecyclingAdapter. Type 0 is a header, 1 a follow-suggestion row with the "find
 * friends" label, 2 an invite row and 3 a Twitter/Facebook invite row. The activity given at
 * construction goes to every holder, and the ImageManager goes to the type 1 and 2 holders.
 */
package video.lumi.findfriends;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.view.viewholder.FollowSuggestionButtonViewHolder;
import video.lumi.view.viewholder.HeaderViewHolder;
import video.lumi.view.viewholder.InviteViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Adapter for suggestions list.
 */
class FollowSuggestionsAdapter extends SimpleRecyclingAdapter {

    private final Activity activity;
    private final ImageManager imageManager;

    public FollowSuggestionsAdapter(Activity activity, ImageManager imageManager, List<RecyclingViewHolder.ListItem> items) {
        super(items);
        this.activity = activity;
        this.imageManager = imageManager;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclingViewHolder viewHolder;

        // Create a new view.
        switch (viewType) {
            case 0: {
                View view = HeaderViewHolder.createView(inflater, parent);
                viewHolder = new HeaderViewHolder(view, activity);
                break;
            }
            case 1: {
                View v = FollowSuggestionButtonViewHolder.createView(inflater, parent);
                // The "find friends" string is passed to the holder unchanged as its label.
                viewHolder = new FollowSuggestionButtonViewHolder(v, activity, "find friends", imageManager);
                break;
            }
            case 2: {
                View v = InviteViewHolder.createView(inflater, parent);
                viewHolder = new InviteViewHolder(v, activity, imageManager, false);
                break;
            }
            case 3: {
                View view = InviteTwitterFacebookViewHolder.inflate(inflater, parent);
                viewHolder = new InviteTwitterFacebookViewHolder(view, activity);
                break;
            }
            // Any view type outside 0 to 3 throws here, so item lists built for this adapter must
            // use only those types.
            default:
                throw new RuntimeException("Invalid view type.");
        }
        return viewHolder;
    }

}
