/*
 * Shows a list of users under the Following title by reusing UsersActivity, and adds a find-people
 * menu entry that opens FindFriendsActivity. createIntent builds its launch intent by putting the
 * given users and the following screen name into extras under the keys users and gaScreenName.
 */
package video.lumi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import video.lumi.R;
import video.lumi.api.data.User;

public class FollowingActivity extends UsersActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.following);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.following, menu);
        // Returning true lets the inflated following menu be displayed.
        return true;
    }

    public void onMenuFindPeopleClicked(MenuItem item) {
        FindFriendsActivity.launch(this);
    }

    public static Intent createIntent(Context context, ArrayList<User> users) {
        Intent intent = new Intent(context, FollowingActivity.class);

        intent.putExtra("gaScreenName", "following");
        intent.putExtra("users", users);

        return intent;
    }

}
