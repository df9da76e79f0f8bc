/*
 * Represents a publishing site as an Interest keyed by its URL: equals and hashCode use the URL
 * alone, so two instances that differ only in name or priority are equal. getDisplayName prefers
 * the name and otherwise shows the URL without a leading www prefix.
 */
package video.lumi.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public class Site extends Interest implements Parcelable {

    private static final Pattern wwwPrefixPattern = Pattern.compile("^www\\.");

    private final String url;
    private final String name;

    /**
     * Defaults to zero through the two-argument constructor.
     */
    final int priority;

    public Site(String url, String name) {
        this(url, name, 0);
    }

    public Site(String url, String name, int priority) {
        this.url = url;
        this.name = name;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "Site<" + url + ">";
    }

    public String getUrl() {
        return this.url;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Extract domain only.
        return wwwPrefixPattern.matcher(url).replaceFirst("");
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Site)) return false;
        return ((Site) o).getUrl().equals(getUrl());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as url, name, priority; readSite reads them back in that order.
        dest.writeString(url);
        dest.writeString(name);
        dest.writeInt(priority);
    }

    public static final Parcelable.Creator<Site> CREATOR = new Parcelable.Creator<Site>() {
        @Override
        public Site createFromParcel(Parcel in) {
            return readSite(in);
        }

        @Override
        public Site[] newArray(int size) {
            return newSiteArray(size);
        }

        public Site readSite(Parcel in) {
            final String url = in.readString();
            final String name = in.readString();
            final int priority = in.readInt();
            return new Site(url, name, priority);
        }

        public Site[] newSiteArray(int size) {
            return new Site[size];
        }
    };
}
