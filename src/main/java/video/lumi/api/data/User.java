/*
 * Mutable model of a person shown in lists. parse builds one from an API JSON object. equals and
 * hashCode identify a user by id, or by screen name for people without an id. writeToParcel and
 * CREATOR carry every field across a Parcel. Fields are public and are set directly by parse, by
 * the parcel reader and by callers, so a User can change after it is placed in a collection.
 */
package video.lumi.api.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person as the API lists them: a Lumi user (with an id), or an outside Twitter user known only
 * by screen name. Parcelable for intent extras, Serializable for lists kept in saved state. The
 * flags following, approved, approvalLocked and partial may be changed by the UI.
 */
public class User implements Parcelable, Serializable {

    /**
     * Positive for a real id; parse stores -1 when the JSON has none.
     */
    public int id;
    public String name;
    public boolean isMe;
    public boolean following;
    public boolean verified;
    public boolean registered;
    public boolean partial;
    public boolean approved;
    public boolean approvalLocked;
    /**
     * Used for equality only when neither user has an id.
     */
    public String twitterScreenName;
    public String externalId;
    public Source source;

    public User(int id, String name) {
        this(id, name, false);
    }

    public User(int id, String name, boolean isMe) {
        this.id = id;
        this.name = name;
        this.isMe = isMe;
    }

    /**
     * Lumi ids are positive; 0 and -1 stand for a user without one.
     */
    public boolean hasId() {
        // E.g. id 5 gives true, while 0 and -1 give false.
        return id > 0;
    }

    /**
     * Only "name" is required. A missing id becomes -1, missing flags false and missing strings
     * null.
     */
    public static User parse(JSONObject json) throws JSONException {
        // A missing name throws. A missing id becomes -1, so hasId() is false for outside users.
        User user = new User(json.optInt("id", -1), json.getString("name"), json.optBoolean("isMe", false));
        user.following = json.optBoolean("following", false);
        user.verified = json.optBoolean("verified", false);
        user.registered = json.optBoolean("registered", false);
        user.partial = json.optBoolean("partial", false);
        // isNull is true both for a missing key and for an explicit JSON null, and either gives a
        // null field.
        user.twitterScreenName = json.isNull("screenName") ? null : json.getString("screenName");
        user.externalId = json.isNull("externalId") ? null : json.getString("externalId");
        // An unrecognised source string becomes null rather than failing the parse.
        user.source = json.isNull("source") ? null : parseSource(json.getString("source"));
        return user;
    }

    /**
     * Reads the lower-case form of a Source name, e.g. "suggestion_email". Unknown values give
     * null.
     */
    public static Source parseSource(String value) {
        for (Source s : Source.values()) {
            // Locale.ENGLISH keeps the lower-casing independent of the device locale. The input
            // itself is not lower-cased, so "SUGGESTION_EMAIL" gives null while
            // "reaction_external_twitter" gives REACTION_EXTERNAL_TWITTER.
            if (s.name().toLowerCase(Locale.ENGLISH).equals(value)) return s;
        }
        return null;
    }

    @Override
    public String toString() {
        return "User<" + id + " " + name + ">";
    }

    /**
     * Users with an id are equal by id; users without one by Twitter screen name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User other = (User) o;
        // Once either side has an id, only ids are compared: user 5 and an id-less user are
        // unequal even with the same screen name.
        if (hasId() || other.hasId()) return id == other.id;
        // With neither side having an id, TextUtils.equals treats two null screen names as equal.
        return TextUtils.equals(twitterScreenName, other.twitterScreenName);
    }

    @Override
    public int hashCode() {
        // Hashes the id when there is one or when there is no screen name; otherwise it hashes the
        // screen name.
        return hasId() || twitterScreenName == null ? id : twitterScreenName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readUser.
        dest.writeInt(id);
        // Follows the int id, because readUser passes id and then name to the constructor in that
        // order.
        dest.writeString(name);
        dest.writeString(twitterScreenName);
        dest.writeString(externalId);
        // The source travels by name() and returns through valueOf, which throws for a name not in
        // the enum; an unset source writes null.
        dest.writeString(source != null ? source.name() : null);
        // The seven flags travel as one boolean array. readUser takes them by index 0 to 6 in this
        // order, so a new flag must go at the end on both sides.
        dest.writeBooleanArray(new boolean[]{isMe, following, verified, registered, partial, approved, approvalLocked});
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return readUser(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        public User readUser(Parcel in) {
            // Java evaluates arguments left to right, so the id is read before the name, matching
            // the write order.
            User user = new User(in.readInt(), in.readString());
            user.twitterScreenName = in.readString();
            user.externalId = in.readString();
            String source = in.readString();
            // A null string maps back to a null source.
            user.source = source != null ? Source.valueOf(source) : null;
            boolean[] flags = in.createBooleanArray();
            user.isMe = flags[0];
            user.following = flags[1];
            user.verified = flags[2];
            user.registered = flags[3];
            user.partial = flags[4];
            user.approved = flags[5];
            user.approvalLocked = flags[6];
            return user;
        }
    };

    /**
     * Where a suggested or reacting user comes from.
     */
    public enum Source {
        SUGGESTION_TWITTER,
        SUGGESTION_EMAIL,
        SUGGESTION_PHONE_NUMBER,
        SUGGESTION_LUMI,
        REACTION_EXTERNAL_TWITTER
    }
}
