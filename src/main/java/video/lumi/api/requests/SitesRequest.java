/*
 * Fetches a list of sites through the shared interest-list logic, which reads the "sites" array
 * and caches it for ten minutes. parseList hands each element to a site parser through
 * JsonParsing.parseArray, and siteFromJson reads a single site object on its own.
 */
package video.lumi.api.requests;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.lumi.api.JsonParsing;
import video.lumi.api.data.Site;

/**
 * A GET for a list of sites ({"sites": [site...]}): the followed, popular or searched ones. The
 * cached copy of the followed sites is dropped by PostSiteFollowRequest.
 */
public class SitesRequest extends InterestListRequest<Site> {

    public SitesRequest(Context context, String url, final Listener<List<Site>> responseListener, final ErrorListener errorListener) {
        super(context, url, "sites", responseListener, errorListener);
    }

    @Override
    List<Site> parseList(JSONArray array) throws JSONException {
        return JsonParsing.parseArray(array, InterestsRequest::parseSite);
    }

    /**
     * Reads {"url": str, "name": str|null, "priority": int (optional, 0)}.
     */
    public static Site siteFromJson(JSONObject json) throws JSONException {
        // isNull is true both for a missing name and for an explicit JSON null, so either gives a
        // null name; a missing url throws JSONException, and priority falls back to 0 when absent
        // or not a number.
        return new Site(json.getString("url"), json.isNull("name") ? null : json.getString("name"),
                json.optInt("priority", 0));
    }
}
