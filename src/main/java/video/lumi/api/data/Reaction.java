/*
 * Holds one user's like or skip, built from JSON by parse and passed between components as a
 * Parcelable. parse filters out unusable actions, so every instance it creates has LIKE or SKIP.
 */
package video.lumi.api.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Reaction implements Parcelable {
    public User user;
    public Action action = null;
    public String twitterId = null;

    public Reaction(final User user, final Action action) {
        this(user, action, null);
    }

    public Reaction(final User user,
                    final Action action,
                    final String twitterId) {
        this.user = user;
        this.action = action;
        this.twitterId = twitterId;
    }

    @Override
    public String toString() {
        return "Reaction{" +
                "user=" + user +
                " action=" + action +
                "}";
    }

    public static Reaction parse(final JSONObject json)
            throws JSONException {
        final User user = User.parse(json.getJSONObject("user"));
        // optString with a null default yields null for a missing key, which then falls into the
        // rejecting branch below.
        final String action = json.optString("action", null);
        final String twitterId = json.optString("twitterId", null);

        final Action act;

        if ("like".equals(action)) {
            act = Action.LIKE;
        } else if ("skip".equals(action)) {
            act = Action.SKIP;
        } else {
            Log.w("Reaction", "Invalid action received: " + action + ", ignoring reaction.");
            // Returning null instead of throwing lets Brick.parse skip this entry while keeping
            // the rest.
            return null;
        }

        return new Reaction(user, act, twitterId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        // The action is written as its enum name for valueOf in readReaction, and writeValue
        // carries a twitterId that may be null. The read order must match this write order.
        dest.writeString(action.name());
        dest.writeValue(twitterId);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Reaction createFromParcel(Parcel in) {
            return readReaction(in);
        }

        @Override
        public Reaction[] newArray(int size) {
            return newReactionArray(size);
        }

        public Reaction readReaction(Parcel in) {
            User user = in.readParcelable(User.class.getClassLoader());
            // valueOf throws IllegalArgumentException for a name that is not in Action.
            Action action = Action.valueOf(in.readString());
            String twitterId = (String) in.readValue(String.class.getClassLoader());
            return new Reaction(user, action, twitterId);
        }

        public Reaction[] newReactionArray(int size) {
            return new Reaction[size];
        }
    };

    public enum Action {
        SKIP,
        LIKE
    }

}
