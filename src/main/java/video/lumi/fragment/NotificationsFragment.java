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

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.FindFriendsActivity;
import video.lumi.api.LumiApi;
import video.lumi.fragment.bricklist.RecyclingListFragment;

/**
 * Notification list whose host activity must implement NotificationsFragmentActivityAdapter;
 * onAttach throws otherwise.
 */
public class NotificationsFragment extends RecyclingListFragment {
    private LumiApi lumiApi;

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume. The adapter ignores the call while a fetch is still running,
        // and listAdapter already exists because onViewCreated runs before onResume.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View emptyView = setEmptyViewLayout(R.layout.view_empty);
        TextView emptyTitle = (TextView) emptyView.findViewById(R.id.empty_title);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        Button findFriendsButton = (Button) emptyView.findViewById(R.id.find_friends_button);
        // The empty-state button opens FindFriendsActivity through onRetryClicked.
        findFriendsButton.setOnClickListener(this::onRetryClicked);

        emptyTitle.setText(R.string.notifications_fragment_empty_title);
        emptyText.setText(R.string.notifications_fragment_empty_text);
        findFriendsButton.setText(R.string.common_find_friends_caps);

        // This fragment owns these API requests, and onDestroy cancels them.
        lumiApi = LumiApplication.getApplicationInstance().createApiWithOwner(getActivity(), this);

        listAdapter = new NotificationsListRecyclerAdapter(this, getActivity(), lumiApi);
        recyclerView.setAdapter(listAdapter);
    }

    final void onRetryClicked(View view) {
        FindFriendsActivity.launch(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycling_list, container, false);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The listener outlives attachment, so a scroll after onDetach finds
                // activityAdapter null and is only logged.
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
        // Fails at attach time rather than at the first scroll or fresh-notification callback.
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
        // Drops the reference to the detached activity; every caller checks for null.
        activityAdapter = null;
    }

    @Override
    public void refresh() {
        // Valid only after onViewCreated has created listAdapter.
        listAdapter.fetchNotifications();
    }

    final void onFreshNotifications() {
        // A fetch can finish after onDetach; the callback is then dropped.
        if (activityAdapter != null) {
            activityAdapter.onFreshNotifications();
        }
    }

    public interface NotificationsFragmentActivityAdapter {
        void onListScrollStateChanged(int newState);
        void onFreshNotifications();
    }
}
