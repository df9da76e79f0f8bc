package video.lumi.fragment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.api.LumiApi;
import video.lumi.api.data.LumiNotification;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.preferences.LumiPreferences;
import video.lumi.view.viewholder.NotificationCommentViewHolder;
import video.lumi.view.viewholder.NotificationViewHolder;

/**
 * Backs the list with the result of the latest successful fetch.
 */
class NotificationsListRecyclerAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
    private List<LumiNotification> notifications = new ArrayList<>();
    private final LumiApi lumiApi;
    private final Activity mActivity;
    private final LumiPreferences preferences;
    private boolean loading = false;
    private final ImageManager imageManager;
    final NotificationsFragment fragment;

    public NotificationsListRecyclerAdapter(NotificationsFragment fragment, Activity activity, LumiApi lumiApi) {
        super();
        this.fragment = fragment;
        this.mActivity = activity;
        this.imageManager = LumiApplication.getApplication(activity).getImageManager();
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
        // LIKE maps to 0, SKIP to 1 and COMMENT to 2. Any other action throws, so one unknown
        // action from the API breaks binding of the whole list.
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
            // LIKE and SKIP share NotificationViewHolder; only COMMENT gets
            // NotificationCommentViewHolder.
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
        // Calls made while a request is in flight are dropped, so repeated resumes start at most
        // one request.
        if (!loading) {
            loading = true;
            fragment.beginRefresh();
            lumiApi.getNotifications(
                    this::onNotificationsLoaded,
                    this::onFetchError);
        }
    }

    final void onNotificationsLoaded(List<LumiNotification> notifications) {
        // An equal list skips the full redraw. Otherwise the received list itself becomes the
        // backing list.
        if (!notifications.equals(this.notifications)) {
            this.notifications = notifications;
            this.notifyDataSetChanged();
        }

        // Cleared on success and on error alike, so the next refresh can fetch again.
        loading = false;
        fragment.onLoadStarted();

        // An empty list never triggers the fresh callback.
        if (!this.notifications.isEmpty()) {
            // check if we have fresh notifications and trigger callback if so
            Date newestNotification = this.notifications.get(0).date;
            // Item 0 is taken as the newest, so this relies on the list arriving newest first.
            if (preferences.isFreshNotification(newestNotification)) {
                fragment.onFreshNotifications();
            }
        }
    }

    final void onFetchError(VolleyError error) {
        Log.e("NotificationsFragment", "LumiNotification fetch error.", error);
        loading = false;
        // The previous list stays on screen after an error.
        fragment.onLoadError(error);
    }
}
