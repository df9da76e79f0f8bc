/*
 * Shows the user's notifications in a recycler list and tells the hosting activity about scrolling
 * and about notifications that are new. The fragment builds an empty state and an adapter once its
 * view exists, and asks the adapter for a fresh fetch on every resume. The nested adapter loads
 * notifications through LumiApi, swaps its list only when the result differs, and reports start,
 * finish or error back to the inherited list fragment. The host activity must implement
 * NotificationsFragmentActivityAdapter, or attaching throws.
 */
package video.lumi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.FindFriendsActivity;
import video.lumi.api.LumiApi;
import video.lumi.api.data.LumiNotification;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.fragment.bricklist.RecyclingListFragment;
import video.lumi.preferences.LumiPreferences;
import video.lumi.view.viewholder.NotificationCommentViewHolder;
import video.lumi.view.viewholder.NotificationViewHolder;

public class NotificationsFragment extends RecyclingListFragment {
    /**
     * Created in onViewCreated with this fragment as owner, shared with the adapter, and has its
     * requests cancelled in onDestroy.
     */
    private LumiApi lumiApi;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen always asks the adapter for a fetch;
        // the adapter's loading flag drops the call while one is still pending.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View emptyView = setEmptyViewLayout(R.layout.view_empty);
        TextView emptyTitle = (TextView) emptyView.findViewById(R.id.empty_title);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        Button findFriendsButton = (Button) emptyView.findViewById(R.id.find_friends_button);
        // The empty-state button opens FindFriendsActivity through onFindFriendsClicked.
        findFriendsButton.setOnClickListener(this::onFindFriendsClicked);

        emptyTitle.setText(R.string.notifications_fragment_empty_title);
        emptyText.setText(R.string.notifications_fragment_empty_text);
        findFriendsButton.setText(R.string.common_find_friends_caps);

        // Must come before the adapter is built, because the adapter keeps this instance for its
        // fetches and view holders.
        lumiApi = LumiApplication.getApplicationInstance().createApiWithOwner(getActivity(), this);

        listAdapter = new NotificationsListRecyclerAdapter(this, getActivity(), lumiApi);
        recyclerView.setAdapter(listAdapter);
    }

    final void onFindFriendsClicked(View view) {
        FindFriendsActivity.launch(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycling_list, container, false);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The listener can outlive the attachment, so after onDetach clears
                // activityAdapter a scroll change is only logged.
                if (activityAdapter != null) {
                    activityAdapter.onListScrollStateChanged(newState);
                } else {
                    Log.w("NotificationsFragment", "Scroll state changed while fragment not attached.");
                }
            }
        });

        return view;
    }

    NotificationsFragmentActivityAdapter activityAdapter;
    private NotificationsListRecyclerAdapter listAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach so that later callbacks can rely on the host implementing the
        // interface.
        if (activity instanceof NotificationsFragmentActivityAdapter) {
            activityAdapter = (NotificationsFragmentActivityAdapter) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement " +
                    NotificationsFragmentActivityAdapter.class.getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lumiApi.cancelRequests();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the host instead of calling a
        // departed activity.
        activityAdapter = null;
    }

    @Override
    public void refresh() {
        listAdapter.fetchNotifications();
    }

    final void onFreshNotifications() {
        // A fetch can finish after the fragment is detached, in which case the notice is dropped.
        if (activityAdapter != null) {
            activityAdapter.onFreshNotifications();
        }
    }

    /**
     * Callbacks the host activity must provide: scroll state changes from the list, and a signal
     * that the newest notification is fresh.
     */
    public interface NotificationsFragmentActivityAdapter {
        void onListScrollStateChanged(int newState);
        void onFreshNotifications();
    }

static class NotificationsListRecyclerAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
    /**
     * Replaced wholesale by each differing fetch result rather than merged; starts empty so the
     * item count is zero before the first load.
     */
    private List<LumiNotification> notifications = new ArrayList<>();
    private final LumiApi lumiApi;
    private final Activity mActivity;
    private final LumiPreferences preferences;
    /**
     * Set while a request is in flight and cleared by both the success and the error callback, so
     * only one fetch runs at a time.
     */
    private boolean loading = false;
    private final ImageManager imageManager;
    final NotificationsFragment fragment;

    public NotificationsListRecyclerAdapter(NotificationsFragment fragment, Activity activity, LumiApi lumiApi) {
        super();
        this.fragment = fragment;
        this.mActivity = activity;
        this.imageManager = LumiApplication.getApplicationInstance().getImageManager();
        this.lumiApi = lumiApi;
        this.preferences = LumiPreferences.getInstance(fragment.getContext());
    }

    /**
     * Each item in the list needs to know which view to use
     *
     * @param position item's index in as it matches the backing array of items
     * @return view type based on the item type
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // Maps LIKE to 0, SKIP to 1 and COMMENT to 2; any other action throws, so a new action
        // needs a case here and in onCreateViewHolder.
        switch (notifications.get(position).action) {
            case LIKE:
                viewType = 0;
                break;
            case SKIP:
                viewType = 1;
                break;
            case COMMENT:
                viewType = 2;
                break;
            default:
                throw new RuntimeException("Unknown view type. ");
        }
        return viewType;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        NotificationViewHolder vh;

        switch (viewType) {
            // Types 0 and 1 share the plain holder, so likes and skips differ only in what the
            // holder binds; type 2 gets the comment holder.
            case 0:
            case 1:
                View views = NotificationViewHolder.inflate(inflater, parent);
                vh = new NotificationViewHolder(views, lumiApi, mActivity, imageManager);
                break;
            case 2:
                View view = NotificationCommentViewHolder.inflate(inflater, parent);
                vh = new NotificationCommentViewHolder(view, lumiApi, mActivity, imageManager);
                break;
            default:
                throw new IllegalArgumentException("Invalid view type");
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        holder.bindNotification(notifications.get(position));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    final void fetchNotifications() {
        if (!loading) {
            loading = true;
            // Tells the list fragment a refresh has started; onLoadFinished or onError in the
            // callbacks ends it.
            fragment.beginRefresh();
            lumiApi.getNotifications(
                    this::onNotificationsLoaded,
                    this::onFetchError);
        }
    }

    final void onNotificationsLoaded(List<LumiNotification> notifications) {
        // List.equals compares element by element, so an unchanged result skips
        // notifyDataSetChanged and the list does not redraw.
        if (!notifications.equals(this.notifications)) {
            this.notifications = notifications;
            this.notifyDataSetChanged();
        }

        loading = false;
        fragment.onLoadFinished();

        // The first element is treated as the newest; an empty result never raises the
        // fresh-notification callback.
        if (!this.notifications.isEmpty()) {
            // check if we have fresh notifications and trigger callback if so
            Date newestNotification = this.notifications.get(0).date;
            if (preferences.isFreshNotification(newestNotification)) {
                fragment.onFreshNotifications();
            }
        }
    }

    final void onFetchError(VolleyError error) {
        Log.e("NotificationsFragment", "LumiNotification fetch error.", error);
        loading = false;
        // Clears loading before reporting, so the next resume or refresh can try again.
        fragment.onError(error);
    }
}
}
