/*
 * Describes a page share as a usage event carrying only the page id under pageId.
 */
package video.lumi.usage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page was shared.
 */
public class PageSharedEvent extends UsageEvent {
    private final String pageId;

    public PageSharedEvent(String pageId) {
        this.pageId = pageId;
    }

    @Override
    protected String getType() {
        return "page_shared";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("pageId", pageId);
    }
}
