/*
 * Shows a horizontal strip of share targets inside one row. bind takes a Shares pair of lists,
 * interleaves Twitter invite suggestions and contacts into typed list items, and sets a fresh
 * adapter on the inner RecyclerView. The adapter turns type 0 into a Twitter share holder and type
 * 1 into a contact share holder. It hands each holder the same activity and brick, so a tap shares
 * that brick.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import video.lumi.R;
import video.lumi.api.contacts.Contact;
import video.lumi.api.data.Brick;
import video.lumi.api.data.UserSuggestions;

public class SharesListViewHolder extends RecyclingViewHolder {
    public static View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.shares_list, parent, false);
    }

    private final RecyclerView mRecyclerView;
    private final Brick brick;

    public SharesListViewHolder(View view, Activity activity, Brick brick) {
        super(view, activity);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.shares_list);
        // The list scrolls horizontally and is not reversed.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.brick = brick;
    }

    @Override
    public void bind(Object item) {
        // Binding anything other than Shares throws a ClassCastException here.
        showShares((Shares) item);
    }

    public void showShares(Shares shares) {
        // The capacity is the total of both lists, which is exactly the number of items added.
        List<ListItem> items = new ArrayList<>(shares.twitterInvites.size() + shares.contacts.size());
        // Alternates the two sources by index until the longer list runs out. With 2 invites and 3
        // contacts the order is invite, contact, invite, contact, contact. Both lists must be
        // non-null.
        for (int i = 0; i < Math.max(shares.twitterInvites.size(), shares.contacts.size()); i++) {
            if (i < shares.twitterInvites.size()) {
                UserSuggestions.TwitterInviteSuggestion invite = shares.twitterInvites.get(i);
                // Type 0 must match the case in createItemHolder, as type 1 does for contacts.
                items.add(new ListItem(0, invite));
            }
            if (i < shares.contacts.size()) {
                Contact contact = shares.contacts.get(i);
                items.add(new ListItem(1, contact));
            }
        }
        // A new adapter is built and set on every bind.
        SharesListAdapter adapter = new SharesListAdapter(getActivity(), items, brick);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Holds the two lists with public mutable fields, and the lists are kept exactly as passed in.
     */
    public static class Shares {
        public List<UserSuggestions.TwitterInviteSuggestion> twitterInvites;
        public List<Contact> contacts;

        public Shares(List<UserSuggestions.TwitterInviteSuggestion> twitterInvites, List<Contact> contacts) {
            this.twitterInvites = twitterInvites;
            this.contacts = contacts;
        }
    }

    private static class SharesListAdapter extends SimpleRecyclingAdapter {
        private final Activity activity;
        private final Brick brick;

        public SharesListAdapter(Activity activity, List<ListItem> items, Brick brick) {
            super(items);
            this.activity = activity;
            this.brick = brick;
        }

        public RecyclingViewHolder createItemHolder(ViewGroup parent, int viewType) {
            RecyclingViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 0:
                    View twitterView = TwitterShareCompactViewHolder.createView(inflater, parent);
                    holder = new TwitterShareCompactViewHolder(twitterView, activity, brick);
                    break;
                case 1:
                    View contactView = ContactShareCompactViewHolder.createView(inflater, parent);
                    holder = new ContactShareCompactViewHolder(contactView, activity, brick);
                    break;
                default:
                    // showShares produces only types 0 and 1, so any other type ends up here.
                    throw new RuntimeException("Invalid view type.");
            }
            return holder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }
}
