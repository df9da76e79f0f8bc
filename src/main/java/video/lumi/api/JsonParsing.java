/*
 * Converts org.json arrays into typed lists. parseArray walks the indices in order and hands each
 * index to a Parser. parseTopics supplies parseTopic as that parser to build Topic objects. A
 * JSONException from any element propagates and discards the partial list.
 */
package video.lumi.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.data.Topic;

/**
 * Shared helpers for turning JSON arrays into lists.
 */
public class JsonParsing {

    /**
     * Reads the element at index of array.
     */
    public interface Parser<T> {
        /**
         * Receives the array and the index rather than the element, so each parser can use the
         * typed getter it needs.
         */
        T parse(JSONArray array, int index) throws JSONException;
    }

    /**
     * Keeps the array order. One element that fails to parse fails the whole list.
     */
    public static <T> List<T> parseArray(JSONArray array, Parser<T> parser) throws JSONException {
        // Presized to the array length, since every element yields exactly one entry.
        List<T> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(parser.parse(array, i));
        }
        return result;
    }

    /**
     * Each element is {"id": str, "slug": str, "name": str, "priority": int (optional, 0)}.
     */
    public static List<Topic> parseTopics(JSONArray array) throws JSONException {
        return parseArray(array, JsonParsing::parseTopic);
    }

    private static Topic parseTopic(JSONArray array, int index) throws JSONException {
        JSONObject json = array.getJSONObject(index);
        // id, slug and name throw when absent. priority falls back to 0 when absent or not
        // numeric, so {"id":"7","slug":"tech","name":"Tech"} gives priority 0.
        return new Topic(json.getString("id"), json.getString("slug"), json.getString("name"),
                json.optInt("priority", 0));
    }
}
