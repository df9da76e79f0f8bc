/*
 * Extends the compact person row with a time label, a follow toggle, an action button and a
 * selection checkbox taken from item_person, and adds shared static helpers. toggleFollow reads
 * user.following to choose between unfollow and follow, sends an analytics event, and then calls
 * the API. The callbacks change user.following only on success and show a short generic error
 * toast on failure. describeTopics builds a readable list of topic names for display.
 */
package video.lumi.view.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Locale;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Topic;
import video.lumi.api.data.User;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.LayoutUtils;

public abstract class PersonViewHolder<T> extends PersonCompactViewHolder<T> {

    public static View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.item_person, parent, false);
    }

    protected final TextView timeView;
    protected final ToggleButton followToggle;
    protected final Button actionButton;
    protected final CheckBox selectCheckBox;

    public PersonViewHolder(View view, Activity activity) {
        this(view, activity, null);
    }

    public PersonViewHolder(View view, Activity activity, ImageManager imageManager) {
        super(view, activity, imageManager);

        timeView = (TextView) view.findViewById(R.id.time);
        // The time label is made visible for every holder of this kind, whatever the layout sets.
        timeView.setVisibility(View.VISIBLE);
        followToggle = (ToggleButton) view.findViewById(R.id.follow);
        actionButton = (Button) view.findViewById(R.id.action_button);
        selectCheckBox = (CheckBox) view.findViewById(R.id.select);
        // Enlarges the checkbox's touch target using the enclosing selector layout, with
        // leftEdgeModifier passed as the modifier.
        LayoutUtils.expandTouchArea(selectCheckBox, view.findViewById(R.id.selector_layout), LayoutUtils.leftEdgeModifier);
    }

    @SuppressLint("ShowToast")
    protected static void toggleFollow(Context context, LumiApi api, final User user, String followLabel) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        // The local flag picks the request, and it only changes in a success callback. Taps made
        // before a response arrives therefore send the same request again.
        if (user.following) {
            // The label is lowercased with Locale.US so the event label does not vary with the
            // device locale.
            Analytics.event(tracker, Analytics.Category.Social, Analytics.Action.Unfollow, followLabel.toLowerCase(Locale.US))
                    .setValue(1L)
                    .send();
            api.unfollowUser(user.id,
                    response -> onUnfollowSuccess(user, response),
                    error -> showUnfollowError(context, error));
        } else {
            Analytics.event(tracker, Analytics.Category.Social, Analytics.Action.Follow, followLabel.toLowerCase(Locale.US))
                    .setValue(1L)
                    .send();
            api.followUser(user.id,
                    response -> onFollowSuccess(user, response),
                    error -> showFollowError(context, error));
        }
    }

    /**
     * The Boolean response is ignored, so any success marks the user as not followed.
     */
    private static void onUnfollowSuccess(User user, Boolean response) {
        user.following = false;
    }

    /**
     * The error is logged under the tag PersonVH. The toast shows the generic unknown_error
     * string, not the error details.
     */
    private static void showUnfollowError(Context context, VolleyError error) {
        Log.w("PersonVH", error);
        Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
    }

    private static void onFollowSuccess(User user, Boolean response) {
        user.following = true;
    }

    private static void showFollowError(Context context, VolleyError error) {
        Log.w("PersonVH", error);
        Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Names follow the valuetopic prefix and a space. The last two names are joined by " & " and
     * earlier ones by ", ". For A, B, C: i=0 appends ", ", i=1 (size-2) appends " & ", and i=2
     * appends nothing, giving "A, B & C". One topic yields the prefix plus its name, and an empty
     * list yields "" with no prefix.
     */
    static String describeTopics(Context context, List<Topic> topics) {
        int size = topics.size();

        String s;
        if (topics.isEmpty()) {
            s = "";
        } else {
            StringBuilder sb = new StringBuilder(context.getString(R.string.valuetopic));
            sb.append(' ');
            for (int i = 0; i < size; i++) {
                sb.append(topics.get(i).getDisplayName());
                if (i == size - 2) {
                    sb.append(" & ");
                } else if (i < size - 1) {
                    sb.append(", ");
                }
            }
            s = sb.toString();
        }
        return s;
    }
}
