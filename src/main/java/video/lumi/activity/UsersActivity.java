/*
 * Turns the users extra into list items of view type 0 and shows them in a RecyclerView, one
 * person row per user. Each row opens the user's profile on tap and follows or unfollows on
 * toggle, passing the screen-name extra as the source label. The class is abstract, and its
 * subclasses supply the title and menu through the action bar set here.
 */
package video.lumi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import video.lumi.R;
import video.lumi.api.data.User;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.PersonViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Lists the users passed in the "users" extra (a serializable ArrayList of User), each with a
 * follow toggle. Tapping a row opens that user's profile.
 */
public abstract class UsersActivity extends LumiActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        // As the action bar, the toolbar shows the subclass title and options menu.
        Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Unchecked cast of the serializable extra. A missing extra gives an empty list rather
        // than a crash.
        List<User> users = (List<User>) getIntent().getSerializableExtra("users");
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>();
        if (users != null) {
            for (User user : users) {
                // Every row gets view type 0, because the adapter builds only one kind of holder.
                items.add(new RecyclingViewHolder.ListItem(0, user));
            }
        }

        RecyclerView list = Views.findViewInActivity(this, R.id.activity_users_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The follow label for analytics is the screen name, e.g. "followers".
        list.setAdapter(new UsersAdapter(this, items, String.valueOf(getIntent().getStringExtra("gaScreenName"))));
    }

    final void onNavigationClick(View v) {
        finish();
    }

    private static class UsersAdapter extends SimpleRecyclingAdapter {

        /**
         * Passed to every holder so that rows can open the profile screen and run the follow
         * action from this activity.
         */
        private final Activity activity;
        private final String source;

        UsersAdapter(Activity activity, List<RecyclingViewHolder.ListItem> items, String source) {
            super(items);
            this.activity = activity;
            this.source = source;
        }

        @Override
        public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = PersonViewHolder.createView(LayoutInflater.from(parent.getContext()), parent);
            // The source label is fixed when the holder is built, so every row of this screen
            // reports the same one.
            return new UserViewHolder(view, activity, source);
        }
    }

    /**
     * Name, avatar and follow toggle of one user.
     */
    private static class UserViewHolder extends PersonViewHolder {

        private final String source;

        UserViewHolder(View view, Activity activity, String source) {
            super(view, activity);
            this.source = source;
        }

        @Override
        public void bind(Object item) {
            // Items hold User objects only; any other item type would fail this cast.
            final User user = (User) item;

            // The click listener is set again on every bind, so a recycled row opens the user it
            // now shows.
            mView.setOnClickListener(v -> ProfileActivity.startWithUser(getActivity(), user));
            nameView.setText(user.name);
            AvatarImageLoader.loadAvatarForUser(avatarView, user, api);
            // Rows reuse the person layout, and its time field has nothing to show for a user.
            timeView.setVisibility(View.GONE);

            // The listener of the previous user is dropped before the new state is shown.
            followToggle.setOnClickListener(null);
            followToggle.setVisibility(View.VISIBLE);
            followToggle.setChecked(user.following);
            // The toggle starts from user.following, and a click passes that same bound user and
            // the source label to toggleFollow.
            followToggle.setOnClickListener(v -> toggleFollow(getActivity(), api, user, source));
        }
    }
}
