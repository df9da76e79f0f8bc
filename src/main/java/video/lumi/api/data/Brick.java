/*
 * Models one recommended article from the API: parse reads a JSON object into its fields, taking
 * only the first video and the first image. The social state (reactions, like, skip and comment
 * counts, likes) can be replaced later through updateFromReactions, setLikes and reset. As an
 * Observable, the methods that replace that state call setChanged, so a later notifyObservers on
 * the same instance reaches registered observers. Instances move between Android components as a
 * Parcelable, so writeToParcel and CREATOR must keep the same field order. Identity for equals and
 * hashCode is the id alone, while ordering uses the date-plus-id key.
 */
package video.lumi.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.JsonParsing;
import video.lumi.api.requests.ReactionsRequest;

public class Brick extends Observable implements Parcelable, Comparable {

    private String brickId;
    private String dateRecommended;
    private Site site;
    private String url, ampUrl, lumiUrl;
    private List<Topic> topics;
    private String title;
    private String extract;
    private String bodyHtml;
    private String imageUrl;
    private String videoUrl, videoSource, videoSourceId, videoTitle, videoImageUrl;
    private String source;
    private String sourceValue;
    private String origin;
    /**
     * True only when the first parsed image is flagged as already present in bodyHtml;
     * hasInlineImage also requires a non-empty imageUrl.
     */
    private boolean inBodyHtml;

    /**
     * When set, getTopics leaves out every topic equal to it; null means no filtering.
     */
    private Topic excludedTopic = null;

    /**
     * Stays null until reactions are parsed, set from a reactions request or read from a parcel;
     * reset returns it to null.
     */
    private ArrayList<Reaction> reactions = null;
    private int globalLikeCount = 0;
    private int globalSkipCount = 0;
    private List<User> likes;

    public Brick() {
    }

    /**
     * Starts at zero; it is filled by setCommentCount, updateFromReactions or a parcel, and parse
     * never sets it.
     */
    private int commentCount = 0;

    @Override
    public int compareTo(Object o) {
        // Orders by compareKey; the cast throws ClassCastException for an argument that is not a
        // Brick.
        return compareKey((Brick) o);
    }

    public static Brick fromJson(JSONObject json, String origin)
            throws JSONException {
        // Same as parse without reactions, so the result's reactions stay null and every count
        // except globalLikeCount stays zero.
        return parse(json, origin, false);
    }

    /**
     * Keys read with getString, getJSONArray, getInt or getBoolean are required: an absent one
     * throws JSONException and fails the whole parse. Keys guarded by isNull become null when
     * missing or JSON null. The order of setters matters where a later step reads an earlier
     * field, as the video fallback does with url.
     */
    public static Brick parse(JSONObject json, String origin, boolean includeReactions)
            throws JSONException {
        Brick brick = new Brick();
        brick.setId(json.getString("id"));
        brick.setDateRecommended(json.getString("dateRecommended"));
        brick.setSite(new Site(
                json.getString("site"),
                json.isNull("siteName") ? null : json.getString("siteName")
        ));
        brick.setUrl(json.getString("url"));
        brick.setAmpUrl(json.isNull("ampUrl") ? null : json.getString("ampUrl"));
        brick.setLumiUrl(json.getString("lumiUrl"));
        brick.setTitle(json.getString("title"));
        String extract = json.isNull("extract") ? null : json.getString("extract");
        brick.setExtract(extract);
        brick.setBodyHtml(json.getString("bodyHtml"));

        brick.setTopics(JsonParsing.parseTopics(json.getJSONArray("topics")));
        brick.setSource(json.isNull("source") ? null : json.getString("source"));
        brick.setSourceValue(json.isNull("sourceValue") ? null : json.getString("sourceValue"));
        brick.setOrigin(origin);
        brick.setInBodyHtml(false);

        // Videos
        brick.setVideoUrl("");
        // Empty defaults make hasVideo return false when the videos array has no entries.
        brick.setVideoImageUrl("");
        JSONArray videos = json.getJSONArray("videos");
        if (videos.length() > 0) {
            // Only the first video is used, and inside it videoSource, videoSourceId and imageUrl
            // are required.
            JSONObject item = videos.getJSONObject(0);
            if (!item.isNull("videoUrl")) {
                brick.setVideoUrl(item.getString("videoUrl"));
            } else {
                // A video entry without its own URL falls back to the article url, which was set
                // earlier in this method.
                brick.setVideoUrl(brick.url);
            }
            brick.setVideoSource(item.getString("videoSource"));
            brick.setVideoSourceId(item.getString("videoSourceId"));
            brick.setVideoTitle(item.isNull("title") ? null : item.getString("title"));
            brick.setVideoImageUrl(item.getString("imageUrl"));
        }
        // Images
        JSONArray images = json.getJSONArray("images");
        if (images.length() > 0) {
            // Only the first image counts; inBodyHtml stays false unless that image carries the
            // flag.
            JSONObject item = images.getJSONObject(0);
            brick.setImageUrl(item.getString("url"));
            if (item.has("inBodyHtml")) {
                brick.setInBodyHtml(item.getBoolean("inBodyHtml"));
            }
        } else {
            // An empty string rather than null, so hasImage reports false.
            brick.setImageUrl("");
        }

        // Reactions
        if (includeReactions && json.has("reactions")) {
            // This block runs only when reactions are requested and the key exists; otherwise the
            // field keeps its null default.
            ArrayList<Reaction> reactions = new ArrayList<>();
            JSONArray reactionsJson = json.getJSONArray("reactions");
            for (int i = 0; i < reactionsJson.length(); i++) {
                Reaction reaction = Reaction.parse(reactionsJson.getJSONObject(i));
                // Reaction.parse returns null for an action other than like or skip, so such
                // entries are dropped instead of failing the parse.
                if (reaction != null) {
                    reactions.add(reaction);
                }
            }
            brick.setReactions(reactions);
        }

        // Optional; an absent count leaves the default of zero.
        if (json.has("globalLikeCount")) {
            brick.setGlobalLikeCount(json.getInt("globalLikeCount"));
        }

        return brick;
    }

    @Override
    public String toString() {
        return "<Brick " + getId() + " - " + title + ">";
    }

    public String getId() {
        return brickId;
    }

    public void setId(String id) {
        this.brickId = id;
    }

    public String getDateRecommended() {
        return dateRecommended;
    }

    public void setDateRecommended(String value) {
        this.dateRecommended = value;
    }

    /**
     * The date comes first, so sorting by key groups bricks by dateRecommended and the id breaks
     * ties; see compareKey.
     */
    public String getKey() {
        return dateRecommended + "-" + brickId;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAmpUrl() {
        return ampUrl;
    }

    public void setAmpUrl(String ampUrl) {
        this.ampUrl = ampUrl;
    }

    public String getLumiUrl() {
        return lumiUrl;
    }

    public void setLumiUrl(String lumiUrl) {
        this.lumiUrl = lumiUrl;
    }

    public String getExtract() {
        return extract;
    }

    public void setExtract(String extract) {
        this.extract = extract;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String html) {
        this.bodyHtml = html;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoImageUrl() {
        return videoImageUrl;
    }

    public void setVideoImageUrl(String videoImageUrl) {
        this.videoImageUrl = videoImageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
    }

    public String getVideoSourceId() {
        return videoSourceId;
    }

    public void setVideoSourceId(String id) {
        videoSourceId = id;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String title) {
        videoTitle = title;
    }

    public boolean hasVideo() {
        // Both the preview image and the video URL must be non-empty; parse sets both to empty
        // strings when no video is present.
        return videoImageUrl != null && !videoImageUrl.isEmpty()
                && videoUrl != null && !videoUrl.isEmpty();
    }

    public boolean isTrending() {
        // Calling equals on the constant keeps this null-safe: a null source simply gives false.
        return Source.TRENDING.value.equals(source);
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getSource() {
        return source;
    }

    public Source getSourceType() {
        // Linear scan over the enum values. A null or unrecognized source matches none of the
        // named strings and ends at UNKNOWN, and an empty string matches UNKNOWN's own value.
        for (Source s : Source.values()) {
            if (s.value.equals(this.source)) return s;
        }
        return Source.UNKNOWN;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceValue(String value) {
        this.sourceValue = value;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public ArrayList<Reaction> getReactions() {
        return reactions;
    }

    /**
     * Private, so reactions change only through parsing, a parcel or updateFromReactions; it also
     * marks the observable as changed.
     */
    private void setReactions(ArrayList<Reaction> reactions) {
        this.reactions = reactions;
        setChanged();
    }

    public void setExcludedTopic(final Topic excludedTopic) {
        this.excludedTopic = excludedTopic;
    }

    public List<Topic> getTopics() {
        // Without an exclusion, the stored list itself is returned. With one, a new list holds
        // every topic that is not equal to it; for example, topics [A, B, A] with A excluded give
        // [B].
        if (excludedTopic == null) {
            return topics;
        } else {
            List<Topic> result = new ArrayList<Topic>();
            for (Topic interest : topics) {
                if (!interest.equals(this.excludedTopic)) {
                    result.add(interest);
                }
            }
            return result;
        }
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public boolean hasImage() {
        return imageUrl != null && !imageUrl.isEmpty();
    }

    /**
     * Replaces all counts and the reaction list from one reactions response in a single call, then
     * marks the object changed, so observers notified afterwards see one consistent state.
     */
    public void updateFromReactions(final ReactionsRequest.ReactionsData data) {
        this.setGlobalLikeCount(data.globalLikeCount);
        this.setGlobalSkipCount(data.shareCount);
        this.setCommentCount(data.globalCommentCount);
        this.setReactions(data.reactions);
        setChanged();
    }

    /**
     * Returns the social counts and reactions to their defaults and marks the object changed;
     * likes are left as they are.
     */
    public void reset() {
        this.globalLikeCount = 0;
        this.globalSkipCount = 0;
        this.commentCount = 0;
        this.reactions = null;
        setChanged();
    }

    public void setLikes(final List<User> likes) {
        this.likes = likes;
        setChanged();
    }

    public List<User> getLikes() {
        return this.likes;
    }

    public void clearLikes() {
        this.likes = null;
    }

    public void setGlobalLikeCount(int globalLikeCount) {
        this.globalLikeCount = globalLikeCount;
    }

    public int getGlobalLikeCount() {
        return this.globalLikeCount;
    }

    public void setGlobalSkipCount(int globalSkipCount) {
        this.globalSkipCount = globalSkipCount;
    }

    public int getGlobalSkipCount() {
        return this.globalSkipCount;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public void setCommentCount(final int commentCount) {
        this.commentCount = commentCount;
    }

    public boolean hasInlineImage() {
        return hasImage() && inBodyHtml;
    }

    public void setInBodyHtml(boolean inBodyHtml) {
        this.inBodyHtml = inBodyHtml;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the parcel layout, and readBrick in CREATOR reads the same
        // fields in the same order. Adding or moving a field requires changing both.
        dest.writeString(brickId);
        dest.writeString(dateRecommended);
        dest.writeParcelable(site, flags);
        dest.writeString(url);
        dest.writeString(ampUrl);
        dest.writeString(lumiUrl);
        dest.writeTypedList(topics);
        dest.writeString(title);
        dest.writeString(extract);
        dest.writeString(bodyHtml);
        dest.writeString(imageUrl);
        dest.writeString(videoImageUrl);
        dest.writeString(videoUrl);
        dest.writeString(videoSource);
        dest.writeString(videoSourceId);
        dest.writeString(videoTitle);
        dest.writeString(source);
        dest.writeString(sourceValue);
        dest.writeString(origin);
        dest.writeTypedList(reactions);
        dest.writeTypedList(likes);
        dest.writeInt(globalLikeCount);
        dest.writeInt(globalSkipCount);
        dest.writeInt(commentCount);
        // The flag is written as a one-element boolean array, which readBrick reads back with
        // createBooleanArray and index zero.
        dest.writeBooleanArray(new boolean[]{inBodyHtml});
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Brick createFromParcel(Parcel in) {
            return readBrick(in);
        }

        @Override
        public Brick[] newArray(int size) {
            return newBrickArray(size);
        }

        public Brick readBrick(Parcel in) {
            Brick brick = new Brick();
            brick.setId(in.readString());
            brick.setDateRecommended(in.readString());
            brick.setSite(in.readParcelable(Topic.class.getClassLoader()));
            brick.setUrl(in.readString());
            brick.setAmpUrl(in.readString());
            brick.setLumiUrl(in.readString());
            brick.setTopics(in.createTypedArrayList(Topic.CREATOR));
            brick.setTitle(in.readString());
            brick.setExtract(in.readString());
            brick.setBodyHtml(in.readString());
            brick.setImageUrl(in.readString());
            brick.setVideoImageUrl(in.readString());
            brick.setVideoUrl(in.readString());
            brick.setVideoSource(in.readString());
            brick.setVideoSourceId(in.readString());
            brick.setVideoTitle(in.readString());
            brick.setSource(in.readString());
            brick.setSourceValue(in.readString());
            brick.setOrigin(in.readString());
            // These two setters also call setChanged, so a freshly unparceled brick starts out
            // marked as changed.
            brick.setReactions(in.createTypedArrayList(Reaction.CREATOR));
            brick.setLikes(in.createTypedArrayList(User.CREATOR));
            brick.setGlobalLikeCount(in.readInt());
            brick.setGlobalSkipCount(in.readInt());
            brick.setCommentCount(in.readInt());
            brick.setInBodyHtml(in.createBooleanArray()[0]);
            return brick;
        }

        public Brick[] newBrickArray(int size) {
            return new Brick[size];
        }
    };

    /**
     * Compares keys as plain strings, so the order is lexicographic. With the same date d, ids 12
     * and 7 give keys d-12 and d-7, and d-7 sorts after d-12 because '7' is greater than '1'.
     */
    public int compareKey(final Brick b) {
        String key1 = getKey();
        String key2 = b.getKey();
        return key1.compareTo(key2);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, matching hashCode, so two bricks for the same id are equal
        // even when their counts differ.
        return this == o || o instanceof Brick && ((Brick) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return brickId.hashCode();
    }

    public enum Source {
        /**
         * Each constant carries the string compared with the source value read from JSON;
         * getSourceType and isTrending match against these strings.
         */
        TRENDING("trending"),
        TWITTER("twitter"),
        FACEBOOK("facebook"),
        PERSONAL("personal"),
        PERSONAL_VISITS("personal_visits"),
        PERSONAL_TWITTER("personal_twitter"),
        PERSONAL_FACEBOOK("personal_facebook"),
        PERSONAL_POSACTION("personal_posaction"),
        PERSONAL_READTIME("personal_readtime"),
        PERSONAL_TOPIC("personal_topic"),
        PERSONAL_SITE("personal_site"),
        SOCIAL("social"),
        SIMILAR("similar"),
        SHARED("shared"),
        /**
         * The fallback that getSourceType returns when no other value matches.
         */
        UNKNOWN("");

        final String value;

        Source(final String value) {
            this.value = value;
        }
    }
}
