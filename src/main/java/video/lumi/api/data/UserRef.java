/*
 * Immutable reference to either the signed-in user or a specific user id; getIdString turns it
 * into the path segment of user endpoints. The value -1 marks the signed-in user, and SELF is the
 * shared instance for it. Reading from a Parcel returns SELF again for -1. No equals is defined,
 * so two refs compare by identity.
 */
package video.lumi.api.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Points at a user for the /1/user/{ref} endpoints: either the signed-in user ("me") or a user id.
 */
public class UserRef implements Parcelable {

    /**
     * The id that stands for the signed-in user.
     */
    private static final int ME_ID = -1;

    /**
     * The signed-in user; its id string is "me".
     */
    public static final UserRef SELF = new UserRef(ME_ID);

    private final int id;

    private UserRef(int id) {
        this.id = id;
    }

    /**
     * Any int is accepted. fromId(-1) gives a new ref whose isMe() is true although it is not the
     * SELF instance.
     */
    public static UserRef fromId(int id) {
        return new UserRef(id);
    }

    /**
     * -1 for the signed-in user.
     */
    public int getId() {
        return id;
    }

    /**
     * "me" for the signed-in user, else the decimal id, e.g. "42".
     */
    public String getIdString() {
        return isMe() ? "me" : Integer.toString(id);
    }

    public boolean isMe() {
        return id == ME_ID;
    }

    @Override
    public String toString() {
        return "UserRef<" + getIdString() + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written; createFromParcel reads that single int back.
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<UserRef> CREATOR = new Parcelable.Creator<UserRef>() {
        @Override
        public UserRef createFromParcel(Parcel in) {
            final int id = in.readInt();
            // -1 maps to the shared SELF, so identity checks against SELF hold after a parcel
            // round trip; any other id gets a new instance.
            return id == ME_ID ? SELF : fromId(id);
        }

        @Override
        public UserRef[] newArray(int size) {
            return new UserRef[size];
        }
    };
}
