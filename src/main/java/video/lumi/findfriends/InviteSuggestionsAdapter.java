/*
 * Backs the invite list, tracking which selectable rows are checked by their adapter position and
 * reporting every change to a SelectionStateListener. Checkbox changes come from each
 * InviteViewHolder through onSelectedChanged, while selectAll and deselectAll change the whole set
 * at once. Either path then tells the listener the new count and whether all or only some rows are
 * checked. The position set only matches the list it was built for, so replacing or clearing the
 * items also resets it.
 */
package video.lumi.findfriends;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import video.lumi.api.data.UserSuggestions;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.view.viewholder.HeaderViewHolder;
import video.lumi.view.viewholder.InviteViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

class InviteSuggestionsAdapter extends SimpleRecyclingAdapter implements InviteViewHolder.OnSelectedChangeListener {
    private final Activity activity;
    private final SelectionStateListener selectionListener;
    private final ImageManager imageManager;
    /**
     * Holds positions of type-1 rows only; a HashSet ignores duplicates, so selecting an already
     * selected row leaves the count unchanged.
     */
    private Set<Integer> selectedPositions = new HashSet<>();

    public InviteSuggestionsAdapter(Activity activity, SelectionStateListener selectionListener,
                                    ImageManager imageManager, List<RecyclingViewHolder.ListItem> initialItems) {
        super(initialItems);
        this.activity = activity;
        this.selectionListener = selectionListener;
        this.imageManager = imageManager;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Types 0, 1 and 3 are the only ones handled; any other type in the item list ends in a
        // RuntimeException.
        switch (viewType) {
            // header row
            case 0:
                View headerView = HeaderViewHolder.createView(inflater, parent);
                return new HeaderViewHolder(headerView, activity);

            // selectable invite suggestion
            case 1:
                View inviteView = InviteViewHolder.createView(inflater, parent);
                InviteViewHolder inviteViewHolder = new InviteViewHolder(inviteView, activity, imageManager, true);
                // Only invite rows get this adapter as their listener, so only they can change
                // selectedPositions.
                inviteViewHolder.setSelectedChangeListener(this);
                return inviteViewHolder;

            // Twitter/Facebook invite buttons
            case 3:
                View twitterFacebookInviteView = InviteTwitterFacebookViewHolder.inflate(inflater, parent);
                return new InviteTwitterFacebookViewHolder(twitterFacebookInviteView, activity);

            default:
                throw new RuntimeException("Invalid view type.");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Holders are recycled, so each bind of an invite row resets its checked state from the
        // set instead of keeping the previous row's state.
        if (items.get(position).type == 1) {
            InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
            inviteViewHolder.setSelected(selectedPositions.contains(position));
        }
    }

    @Override
    public void setItems(List<RecyclingViewHolder.ListItem> items) {
        // A new set replaces the old one because the stored positions would otherwise point at
        // unrelated rows of the new list.
        selectedPositions = new HashSet<>();
        super.setItems(items);
    }

    @Override
    public void clear() {
        selectedPositions = new HashSet<>();
        super.clear();
    }

    public List<UserSuggestions.InviteSuggestion> getSelectedSuggestions() {
        List<UserSuggestions.InviteSuggestion> selectedItems = new ArrayList<>();
        // Iterates a HashSet, so the result follows no particular list order; the cast holds
        // because only type-1 rows are ever added.
        for (int position : selectedPositions) {
            RecyclingViewHolder.ListItem item = items.get(position);
            selectedItems.add((UserSuggestions.InviteSuggestion) item.value);
        }
        return selectedItems;
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            RecyclingViewHolder.ListItem item = items.get(i);
            // The leading type-3 share row has a null value and another type, so it is skipped;
            // with that row plus five suggestions, positions 1 to 5 are selected and the count is
            // 5.
            if (item.type == 1 && item.value != null) {
                selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
        // onAllSelected is sent even when no row was selectable.
        selectionListener.onSelectionCountChanged(selectedPositions.size());
        selectionListener.onAllSelected();
    }

    public void deselectAll() {
        selectedPositions.clear();
        notifyDataSetChanged();
        selectionListener.onSelectionCountChanged(selectedPositions.size());
        selectionListener.onSomeUnselected();
    }

    /**
     * Returns true when there are no selectable rows at all, because the loop never finds an
     * unchecked one.
     */
    private boolean allSelected() {
        for (int i = 0; i < items.size(); i++) {
            RecyclingViewHolder.ListItem item = items.get(i);
            if (item.type == 1 && item.value != null &&
                    !selectedPositions.contains(i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onSelectedChanged(int position, boolean isSelected) {
        // Checking a row switches to all-selected only when it was the last unchecked one;
        // unchecking any row always reports that some are unselected.
        if (isSelected) {
            selectedPositions.add(position);
            if (allSelected()) {
                selectionListener.onAllSelected();
            }
        } else {
            selectedPositions.remove(position);
            selectionListener.onSomeUnselected();
        }

        // In both branches the count is reported after the state callback.
        selectionListener.onSelectionCountChanged(selectedPositions.size());
    }

    interface SelectionStateListener {
        void onSelectionCountChanged(int count);
        void onAllSelected();
        void onSomeUnselected();
    }
}
