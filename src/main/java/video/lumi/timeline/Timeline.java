/*
 * Holds an ordered list of bricks tagged with a timeline type so that it can be passed between
 * Android components as a Parcelable. writeToParcel writes the type, the element count and then
 * each brick, and CREATOR reads them back in that same order.
 */
package video.lumi.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;

public class Timeline extends ArrayList<Brick> implements Parcelable {
    private final TimelineType timelineType;

    public Timeline(TimelineType timelineType) {
        this.timelineType = timelineType;
    }

    public Timeline(TimelineType timelineType, int capacity) {
        super(capacity);
        this.timelineType = timelineType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (type, count, bricks) must match the read order in createFromParcel, or
        // reading will misalign.
        out.writeSerializable(timelineType);
        out.writeInt(size());

        for (Brick brick: this) {
            out.writeParcelable(brick, flags);
        }
    }

    public TimelineType getTimelineType(){
        return this.timelineType;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Timeline createFromParcel(Parcel in) {
            TimelineType timelineType = (TimelineType) in.readSerializable();
            int size = in.readInt();
            // The count read from the parcel sets the initial capacity, so the list does not grow
            // while bricks are added.
            Timeline out = new Timeline(timelineType, size);
            for (int i = 0; i < size; i++) {
                out.add((Brick) in.readParcelable(Brick.class.getClassLoader()));
            }
            return out;
        }

        @Override
        public Object[] newArray(int size) {
            return new Object[size];
        }
    };

}
