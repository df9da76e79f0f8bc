/*
 * Lists the timelines, each with the lower-case string kept in its type field, e.g. Saved carries
 * "saved".
 */
package video.lumi.api;

/**
 * The timeline a brick is shown in. The ordinal is parcelled (SwipeableItem), so new values go at
 * the end. type is the lower-case name stored with page actions and used in log tags.
 */
public enum TimelineType {
    Personal("personal"),
    Social("social"),
    Saved("saved"),
    Likes("likes"),
    Topic("topic"),
    Site("site");

    public final String type;

    TimelineType(final String type) {
        this.type = type;
    }
}
