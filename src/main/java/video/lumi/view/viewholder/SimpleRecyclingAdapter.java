/*
 * Backs a RecyclerView with a list of ListItem entries. Each entry's type becomes its view type,
 * and its value is passed to the holder's bind. Subclasses supply onCreateViewHolder, and every
 * holder they return must be a RecyclingViewHolder because binding casts to it.
 */
package video.lumi.view.viewholder;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SimpleRecyclingAdapter extends RecyclerView.Adapter {
    protected List<RecyclingViewHolder.ListItem> items = Collections.emptyList();

    public SimpleRecyclingAdapter(List<RecyclingViewHolder.ListItem> items) {
        // The given list is stored by reference, so later edits by the caller are seen here
        // without any notification.
        this.items = items;
    }

    public void setItems(List<RecyclingViewHolder.ListItem> items) {
        this.items = items;
        // The whole list is replaced, so everything is redrawn, as no finer change is known.
        notifyDataSetChanged();
    }

    public void addItems(List<RecyclingViewHolder.ListItem> items) {
        // Read before addAll so the insert range starts at the old end: 5 existing plus 3 new
        // notifies (5, 3). The current list must accept addAll.
        int start = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void clear() {
        // Uses a fresh mutable list, so addItems works after clear even when the previous list
        // rejected additions.
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecyclingViewHolder) holder, position);
    }

    public void bindItem(RecyclingViewHolder holder, int position) {
        holder.bind(items.get(position).value);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
