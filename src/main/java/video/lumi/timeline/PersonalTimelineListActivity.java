/*
 * Shows the user's personal timeline as a TimelineListActivity with its own toolbar title. Its
 * customiser builds each page request with LumiApi.getTimeline and tags the list as
 * TimelineType.Personal. The static start method opens the screen from any activity.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

import video.lumi.R;
import video.lumi.api.TimelineType;
import video.lumi.api.requests.BricksRequest;
import video.lumi.fragment.bricklist.BrickListCustomiser;

public class PersonalTimelineListActivity extends TimelineListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbar().setTitle(R.string.action_show_my_timeline);
    }

    @Override
    protected BrickListCustomiser getCustomiser() {
        return new PersonalBrickListCustomiser(this, this);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PersonalTimelineListActivity.class);
        activity.startActivity(intent);
    }

    public static class PersonalBrickListCustomiser extends BrickListCustomiser {

        public PersonalBrickListCustomiser(Context context, Object tag) {
            super(context, tag);
        }

        @Override
        public Request createRequest(Map<String, String> params, boolean freshStart,
                Response.Listener<BricksRequest.BricksResult> requestResultListener, Response.ErrorListener errorListener) {
            // freshStart is not passed on, so a fresh load and a follow-up load build the same
            // kind of request, differing only in the params the caller supplies.
            return getLumiApi().getTimeline(params, requestResultListener, errorListener);
        }

        @Override
        public TimelineType getTimelineType() {
            return TimelineType.Personal;
        }
    }

}
