/*
 * Describes one page read as a usage event carrying the page, the timeline it came from, its
 * position there and the reading time. UsageEvent.toJson adds the type and timestamp and then
 * calls writeFields for these four keys.
 */
package video.lumi.usage;

import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.TimelineType;

/**
 * A page was read for readTimeMillis after being opened at position in the given timeline.
 */
public class PageReadEvent extends UsageEvent {
    private final String pageId;
    private final TimelineType from;
    private final int position;
    private final long readTimeMillis;

    public PageReadEvent(String pageId, TimelineType from, int position, long readTimeMillis) {
        this.pageId = pageId;
        this.from = from;
        this.position = position;
        this.readTimeMillis = readTimeMillis;
    }

    @Override
    protected String getType() {
        return "page_read";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("pageId", pageId);
        // org.json drops a key put with a Java null, so JSONObject.NULL keeps timeline present
        // with a null value when no timeline is given.
        json.put("timeline", from != null ? from.type : JSONObject.NULL);
        json.put("position", position);
        json.put("readTime", readTimeMillis);
    }
}
