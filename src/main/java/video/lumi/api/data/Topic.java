/*
 * Holds a topic's id, slug, display name and priority as immutable fields, and exposes the name
 * and priority through the overridden Interest accessors. It travels between components as a
 * Parcel: writeToParcel writes the fields one by one and CREATOR reads them back in the same
 * order. It can also be Java-serialized inside larger objects. Two topics with the same id but
 * different names count as equal, so a hash set keeps whichever was added first.
 */
package video.lumi.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A topic of interest. Equality and hashing use only the id. The slug names the topic in URLs
 * (timeline and logo paths).
 */
public class Topic extends Interest implements Parcelable, Serializable {

    /**
     * Must be non-null, because hashCode and equals dereference it.
     */
    private final String id;
    private final String slug;
    private final String name;
    private final int priority;

    public Topic(String id, String slug, String name, int priority) {
        this.id = id;
        this.slug = slug;
        this.name = name;
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Logs by slug rather than id, e.g. "Topic<tech>".
        return "Topic<" + slug + ">";
    }

    public String getId() {
        return this.id;
    }

    public String getSlug() {
        return this.slug;
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids are equal strings and so give equal hashes.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Topic)) return false;
        // instanceof admits subclasses, so any Topic with the same id is equal.
        return ((Topic) o).getId().equals(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readTopic.
        dest.writeString(id);
        dest.writeString(slug);
        dest.writeString(name);
        // The fields are read back as string, string, string, int; a new field must be appended on
        // both sides, or the later fields shift.
        dest.writeInt(priority);
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            // Delegates to readTopic, which mirrors writeToParcel.
            return readTopic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            // Sized array that Parcel uses when unparcelling arrays of topics.
            return new Topic[size];
        }

        public Topic readTopic(Parcel in) {
            final String id = in.readString();
            final String slug = in.readString();
            final String name = in.readString();
            final int priority = in.readInt();
            return new Topic(id, slug, name, priority);
        }
    };
}
