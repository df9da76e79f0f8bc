/*
 * Builds the flat row list for the follow-suggestion screen from two suggestion lists, and creates
 * the matching view holder for each row. setSuggestions turns each non-empty list into a header
 * row of type 0 followed by one row of type 1 per suggestion, contacts first, then Lumi. It hands
 * the result to setItems. onCreateViewHolder maps the same type numbers to header or checkbox
 * holders and wires the shared checked-change listener into each checkbox holder.
 */
package video.lumi.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.data.UserSuggestions.FollowSuggestion;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.view.viewholder.FollowSuggestionCheckboxViewHolder;
import video.lumi.view.viewholder.HeaderViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class FollowSuggestionsRecyclerAdapter extends SimpleRecyclingAdapter {

    private final Activity activity;
    private final ImageManager imageManager;
    private final FollowSuggestionCheckboxViewHolder.CheckedChangeListener checkedChangeListener;

    public FollowSuggestionsRecyclerAdapter(Activity activity, FollowSuggestionCheckboxViewHolder.CheckedChangeListener checkedChangeListener) {
        // Starts with no rows, so the list stays empty until setSuggestions is called.
        super(Collections.<RecyclingViewHolder.ListItem>emptyList());
        this.activity = activity;
        // One ImageManager from the application is shared by every checkbox holder this adapter
        // creates.
        this.imageManager = LumiApplication.getApplicationInstance().getImageManager();
        this.checkedChangeListener = checkedChangeListener;
    }

    public void setSuggestions(UserSuggestions<FollowSuggestion> contactSuggestions,
                               UserSuggestions<FollowSuggestion> lumiSuggestions) {
        // Example: 2 contact suggestions and 0 Lumi suggestions give three rows (header, row, row)
        // and no Lumi header. If both lists are empty, no rows are produced.
        List<RecyclingViewHolder.ListItem> data = new ArrayList<>();

        if (!contactSuggestions.isEmpty()) {
            data.add(new RecyclingViewHolder.ListItem(0, activity.getString(R.string.follow_suggestions_contact_header)));

            for (FollowSuggestion suggestion : contactSuggestions) {
                data.add(new RecyclingViewHolder.ListItem(1, suggestion));
            }
        }

        if (!lumiSuggestions.isEmpty()) {
            data.add(new RecyclingViewHolder.ListItem(0, activity.getString(R.string.follow_suggestions_lumi_header)));

            for (FollowSuggestion suggestion : lumiSuggestions) {
                data.add(new RecyclingViewHolder.ListItem(1, suggestion));
            }
        }

        // Each call replaces the whole row list rather than appending to it.
        setItems(data);
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;

        RecyclingViewHolder viewHolder;

        // 0: section header, 1: follow suggestion with checkbox
        switch (viewType) {
            case 1:
                view = FollowSuggestionCheckboxViewHolder.createView(inflater, parent);
                FollowSuggestionCheckboxViewHolder followSuggestionViewHolder = new FollowSuggestionCheckboxViewHolder(view, activity, imageManager);
                // Each checkbox holder gets the same listener, so a change in any row reaches the
                // activity through one callback.
                followSuggestionViewHolder.setCheckedListener(checkedChangeListener);
                viewHolder = followSuggestionViewHolder;
                break;

            case 0:
                view = HeaderViewHolder.createView(inflater, parent);
                viewHolder = new HeaderViewHolder(view, activity);
                break;

            default:
                // setSuggestions only produces types 0 and 1, so any other value means the row
                // list was built elsewhere.
                throw new RuntimeException("Invalid view type.");
        }

        return viewHolder;
    }

}
