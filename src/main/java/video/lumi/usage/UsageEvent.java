/*
 * Base of the usage events: toJson writes the type and a timestamp taken when the event was built,
 * not when it is sent. It then lets the subclass add its own keys through writeFields. A subclass
 * key named type or timestamp would replace these.
 */
package video.lumi.usage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A usage event for the recommendations back end, sent in batches by RecsAnalytics.
 */
public abstract class UsageEvent {
    private final long timestamp = System.currentTimeMillis();

    protected abstract String getType();

    /**
     * Adds the event's own fields to the JSON object.
     */
    protected abstract void writeFields(JSONObject json) throws JSONException;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getType());
        json.put("timestamp", timestamp);
        writeFields(json);
        return json;
    }
}
