/*
 * Immutable record of one comment with its author id, display name and date; only the read flag
 * changes after construction.
 */
package video.lumi.api.data;

import java.util.Date;

public class Comment {

    public final int id;
    public final String text;
    public final int userId;
    public final String userName;
    public final Date date;

    /**
     * Starts false and changes only through setRead.
     */
    private boolean read;

    public Comment(final int id, final String text, final int userId, final String userName,
                   final Date date) {
        this.id = id;
        this.text = text;
        this.userId = userId;
        this.userName = userName;
        this.date = date;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public String toString() {
        return String.format("<Comment id=%s userId=%s name=%s comment=%s>", id, userId, userName,
                text);
    }

}
