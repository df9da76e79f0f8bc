/*
 * Turns one notification JSON object into a typed value. parse switches on the type field: it
 * builds a LikeNotification for like and for skip, a CommentNotification for comment, and returns
 * null with a warning for anything else. The base constructor reads the user and the date that all
 * kinds share. Each subclass constructor first runs its parent's and then reads its own keys, so a
 * comment notification also needs the page object. Equality is chained the same way, with each
 * level checking its own fields after its parent's.
 */
package video.lumi.api.data;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.utils.BrickUtils;

public abstract class LumiNotification {

    public final LumiNotification.Action action;
    public final User user;
    public final Date date;


    LumiNotification(final LumiNotification.Action action, final JSONObject json) throws JSONException {
        this.action = action;
        JSONObject userJson = json.getJSONObject("user");
        this.user = new User(userJson.getInt("id"), userJson.getString("name"));
        // A date that BrickUtils.parseDate cannot read comes back as null and is turned into a
        // JSONException, so callers of parse handle a single failure type.
        Date parsedDate = BrickUtils.parseDate(json.getString("date"));
        if (parsedDate == null) {
            throw new JSONException("Failed to parse a notification date string: " + json.getString("date"));
        }
        this.date = parsedDate;
    }

    @Override
    public String toString() {
        return "LumiNotification{" +
                "user=" + user +
                " action=" + action +
                " date=" + date +
                "}";
    }

    /**
     * A missing type or any missing required key throws JSONException; an unknown type does not
     * throw but yields null, which callers must check.
     */
    public static LumiNotification parse(final JSONObject json) throws JSONException {
        LumiNotification result;
        String type = json.getString("type");
        switch (type) {
            case "comment":
                result = new CommentNotification(json);
                break;
            case "like":
                result = new LikeNotification(LumiNotification.Action.LIKE, json);
                break;
            case "skip":
                result = new LikeNotification(LumiNotification.Action.SKIP, json);
                break;
            default:
                Log.w("LumiNotification", "Unknown notification action type: " + type);
                result = null;
                break;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a LikeNotification never equals a CommentNotification, and
        // subclasses may cast after this returns true; like and skip share a class and are told
        // apart by action.
        if (o == null || getClass() != o.getClass()) return false;
        LumiNotification that = (LumiNotification) o;
        return user.equals(that.user) && action == that.action && date.equals(that.date);
    }

    public enum Action {
        SKIP,
        LIKE,
        COMMENT
    }

    public static class LikeNotification extends LumiNotification {
        public final String pageTitle;
        public final String pageImageUrl;
        public final String pageId;


        protected LikeNotification(final LumiNotification.Action action, final JSONObject json) throws JSONException {
            super(action, json);
            JSONObject pageJson = json.getJSONObject("page");
            this.pageId = pageJson.getString("id");
            // Only the page image is optional; the page id and title are required.
            this.pageImageUrl = pageJson.isNull("imageUrl") ? null : pageJson.getString("imageUrl");
            this.pageTitle = pageJson.getString("title");
        }

        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                LikeNotification that = (LikeNotification) o;
                // The two image clauses together accept either two nulls or two equal strings.
                // Null against a URL fails the second clause, and a URL against null fails equals
                // in the first.
                return pageId.equals(that.pageId)
                    && (pageImageUrl == null || pageImageUrl.equals(that.pageImageUrl)) && (pageImageUrl != null || that.pageImageUrl == null)
                    && pageTitle.equals(that.pageTitle);
            } else {
                return false;
            }
        }
    }

    public static class CommentNotification extends LikeNotification {
        public final String comment;
        public final Source source;

        CommentNotification(final JSONObject json) throws JSONException {
            super(Action.COMMENT, json);
            this.comment = json.getString("comment");
            // optString with an empty default sends a missing source to the default branch, so it
            // becomes UNKNOWN with a warning instead of failing.
            String sourceTypeStr = json.optString("source", "");
            Source type;
            switch (sourceTypeStr) {
                case "like":
                    type = Source.LIKE;
                    break;
                case "comment":
                    type = Source.COMMENT;
                    break;
                case "following":
                    type = Source.FOLLOWING;
                    break;
                default:
                    Log.w("LumiNotification", "Failed to parse comment notification source type: " + sourceTypeStr);
                    type = Source.UNKNOWN;
                    break;
            }
            this.source = type;
        }

        @Override
        public boolean equals(Object o) {
            if (super.equals(o)) {
                CommentNotification that = (CommentNotification) o;
                return comment.equals(that.comment) && source.equals(that.source);
            } else {
                return false;
            }
        }

        public enum Source {
            LIKE,
            FOLLOWING,
            COMMENT,
            UNKNOWN
        }
    }
}
