/*
 * Shows onboarding follow suggestions, lets the user choose which suggested users to follow, then
 * sends the follow requests and finishes with a result. On creation it either restores a saved
 * suggestion list or fetches one through LumiApi. The list is split into a contact-based section
 * and a Lumi section for the adapter. The suggestions field is the shared state: each fetched user
 * starts with following set to true, checkbox changes recount those flags to label the follow
 * button, and the follow and skip paths both read it before finishing. When contact upload is not
 * yet allowed, contact permission is requested after a delay, and enabling upload fetches the list
 * again.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.data.UserSuggestions.FollowSuggestion;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;
import video.lumi.view.RecyclerViewWithEmpty;
import video.lumi.view.viewholder.FollowSuggestionCheckboxViewHolder;

public class FollowSuggestionsActivity extends AllowContactUploadActivity {

    private static final String TAG = "FollowSuggestionsA";

    private static final String DATA_KEY = "data";

    /**
     * Three seconds (3000 ms) between the first start and the contact permission request.
     */
    private static final long loadDelayMillis = TimeUnit.SECONDS.toMillis(3);

    private LumiApi api;
    private ProgressBar progressBar;
    private View contentContainer;
    private Button followAllButton;
    private TextView emptyMessageView;
    private FollowSuggestionsRecyclerAdapter adapter;

    /**
     * Null until a fetch succeeds or a saved list is restored. After a failed fetch it stays null,
     * and skip() handles that case.
     */
    private UserSuggestions<FollowSuggestion> suggestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests made through this instance are cancelled in onDestroy.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);

        setContentView(R.layout.activity_follow_suggestions);

        progressBar = findViewById(R.id.progress_bar);
        emptyMessageView = findViewById(R.id.empty_message);
        contentContainer = findViewById(R.id.cortex);

        followAllButton = findViewById(R.id.follow_all_button);
        followAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowAllClicked(v);
            }
        });
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClicked(v);
            }
        });

        CoordinatorLayout content = findViewById(R.id.container);
        AppBarLayout appBar = findViewById(R.id.app_bar);
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        collapsingToolbar.setTitle(getString(R.string.app_name));
        LayoutUtils.setupToolbarFlingOnClick(collapsingToolbar, content, appBar);

        RecyclerViewWithEmpty recyclerView = findViewById(R.id.recycler_view);
        View emptyView = findViewById(R.id.empty_view);

        adapter = new FollowSuggestionsRecyclerAdapter(this, new FollowSuggestionCheckboxViewHolder.CheckedChangeListener() {
            @Override
            public void onChecked(boolean isChecked) {
                FollowSuggestionsActivity.this.onSuggestionCheckedChanged(isChecked);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Clearing the icon and listener leaves the toolbar with no back navigation, so the screen
        // can only be left through the follow or skip buttons.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);

        if (savedInstanceState != null) {
            Serializable data = savedInstanceState.getSerializable(DATA_KEY);

            // The instanceof check turns a missing or foreign saved value into null, which makes
            // onContactUploadReady fetch again instead of failing on the unchecked cast.
            suggestions = data instanceof UserSuggestions ? (UserSuggestions<FollowSuggestion>) data : null;
        } else if (!LumiPreferences.getInstance(this).isContactUploadAllowed()) {
            // Ask for contact access after a short delay on first start
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoadDelayElapsed();
                }
            }, loadDelayMillis);
        }

        // showLoading must run before onContactUploadReady. A restored list then hides the
        // progress bar again right away, while a fetch leaves it visible until a response arrives.
        showLoading();

        // Called directly, so the list loads whether or not contact permission is ever granted.
        onContactUploadReady();
    }

    final void onFollowAllClicked(View v) {
        followSelected();
    }

    final void onSkipClicked(View v) {
        skip();
    }

    final void onLoadDelayElapsed() {
        // The posted runnable is never removed. If the activity is finishing when it fires three
        // seconds later, this guard skips the permission request.
        if (!LayoutUtils.isActivityUsable(this)) {
            return;
        }

        requestContactPermission();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null, and put in before super so the whole list survives recreation.
        outState.putSerializable(DATA_KEY, suggestions);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.cancelRequests();
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        adapter.clear();
    }

    @Override
    protected void onContactUploadReady() {
        // Only a restored list skips the network. A fetched list sets the field and then calls
        // showSuggestions itself.
        if (suggestions != null) {
            showSuggestions();
        } else {
            // Start retrieving information from server if necessary
            api.getContactSuggestions(new Response.Listener<UserSuggestionsRequest.Result>() {
                @Override
                public void onResponse(UserSuggestionsRequest.Result response) {
                    onSuggestionsReceived(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onSuggestionsError(error);
                }
            });
        }
    }

    @Override
    protected void onContactUploadChanged(boolean enabled) {
        // Disabling upload keeps the current list. Enabling it clears the rows and fetches again,
        // because contact-based suggestions can now differ.
        if (enabled) {
            showLoading();

            api.getContactSuggestions(new Response.Listener<UserSuggestionsRequest.Result>() {
                @Override
                public void onResponse(UserSuggestionsRequest.Result response) {
                    onSuggestionsReceived(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onSuggestionsError(error);
                }
            });
        }
    }

    final void onSuggestionsReceived(UserSuggestionsRequest.Result result) {
        // Replaces any earlier list, including one restored from saved state.
        suggestions = result.followSuggestions;

        Log.d(TAG, "Received " + suggestions.size() + " follow suggestions.");

        // Every suggested user starts selected. With 5 suggestions, the follow button reads 5
        // until the user unticks some.
        for (FollowSuggestion suggestion : suggestions) {
            suggestion.user.following = true;
        }

        // Analytics
        Tracker t = LumiApplication.getApplicationInstance().getTracker();

        // The two events report the sizes of the contact section and the Lumi section, not the
        // total size.
        Analytics.event(t, Analytics.Category.ViralityPotential, Analytics.Action.DisplayedFollowSuggestions, null, getContactSuggestions().size()).send();
        Analytics.event(t, Analytics.Category.Onboarding, Analytics.Action.DisplayedFollowSuggestions, null, getLumiSuggestions().size()).send();

        showSuggestions();
    }

    private void showSuggestions() {
        progressBar.setVisibility(View.GONE);

        // For an empty list the adapter still gets two empty sections and shows no rows, leaving
        // only this message. A list hides the message an earlier error left, and the follow
        // button that error hid comes back.
        if (suggestions.isEmpty()) {
            emptyMessageView.setVisibility(View.VISIBLE);
            emptyMessageView.setText(R.string.all_caught_up);
        } else {
            emptyMessageView.setVisibility(View.GONE);
        }
        followAllButton.setVisibility(View.VISIBLE);

        adapter.setSuggestions(getContactSuggestions(), getLumiSuggestions());

        contentContainer.setVisibility(View.VISIBLE);

        updateFollowButton();
    }

    private UserSuggestions<FollowSuggestion> getContactSuggestions() {
        // Email, phone number and Twitter sources together form the contact section. Lumi-sourced
        // suggestions go to the second section.
        HashSet<User.Source> sources = new HashSet<>(Arrays.asList(User.Source.SUGGESTION_EMAIL,
                User.Source.SUGGESTION_PHONE_NUMBER, User.Source.SUGGESTION_TWITTER));

        return suggestions.filterBySources(sources, null);
    }

    private UserSuggestions<FollowSuggestion> getLumiSuggestions() {
        return suggestions.filterBySource(User.Source.SUGGESTION_LUMI);
    }

    final void onSuggestionsError(VolleyError error) {
        Log.w(TAG, "Error getting follow suggestions", error);

        progressBar.setVisibility(View.GONE);
        emptyMessageView.setVisibility(View.VISIBLE);
        emptyMessageView.setText(R.string.view_suggestions_error);

        contentContainer.setVisibility(View.VISIBLE);
        // After an error only the skip button can leave the screen, until a later fetch succeeds.
        // suggestions stays as it was, which is null unless a list was restored.
        followAllButton.setVisibility(View.GONE);
    }

    final void onSuggestionCheckedChanged(boolean isChecked) {
        updateFollowButton();
    }

    private void updateFollowButton() {
        int count = 0;
        // Counts over the whole suggestions list rather than the two displayed sections. It
        // recounts the following flags instead of adjusting by isChecked. Example: 2 of 4 flagged
        // gives the label formatted with 2 and an enabled button, while 0 disables it.
        for (FollowSuggestion suggestion : suggestions) {
            count += suggestion.user.following ? 1 : 0;
        }

        String label = String.format(getString(R.string.button_follow_selected), count);
        followAllButton.setEnabled(count > 0);
        followAllButton.setText(label);
    }

    private void followSelected() {
        // This local instance shadows the field. onDestroy calls cancelRequests only on the field
        // instance, not on this one.
        LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);

        int count = 0;

        // Sends one follow request per user whose following flag is set. The count passed to
        // analytics and to the result is the number of requests sent, not the number confirmed.
        for (final FollowSuggestion suggestion : suggestions) {
            if (suggestion.user.following) {
                api.followUser(suggestion.user.id, new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        onFollowResult(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onFollowError(suggestion, error);
                    }
                });
                count++;
            }
        }

        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Analytics.Category.Social, Analytics.Action.Follow, "onboarding", count).send();

        // Finishes straight after sending the requests without waiting for their responses, so the
        // two callbacks below run after the screen has closed.
        finishWithResult(count);
    }

    static void onFollowResult(Boolean response) {
        // Nothing to do
    }

    /**
     * A failure is only logged. The activity result already counted this user as followed.
     */
    static void onFollowError(FollowSuggestion suggestion, VolleyError error) {
        Log.w(TAG, "Following failed for user " + suggestion.user);
    }

    private void skip() {
        // suggestions is null when the fetch failed and no list was restored, so the skip event
        // then reports 0.
        int size = suggestions != null ? suggestions.size() : 0;

        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Analytics.Category.Onboarding, Analytics.Action.FollowSuggestionsSkip, null, size).send();

        // Skipping always yields RESULT_CANCELED.
        finishWithResult(0);
    }

    private void finishWithResult(int followed) {
        // RESULT_OK only when at least one follow request was sent. For example, 3 gives RESULT_OK
        // and 0 gives RESULT_CANCELED.
        setResult(followed > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * The caller receives the result code from finishWithResult in onActivityResult under this
     * requestCode.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FollowSuggestionsActivity.class), requestCode);
    }

}
