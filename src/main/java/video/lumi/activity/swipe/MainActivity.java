package video.lumi.activity.swipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

import video.lumi.api.TimelineType;
import video.lumi.api.requests.BricksRequest;
import video.lumi.fragment.bricklist.BrickListCustomiser;

/**
 * The personal swipe reader.
 */
public class MainActivity extends InterstitialActivity {

    public static final String ACTION_OPEN_COMMENT_NOTIFICATION = "video.lumi.activity.swipe.MainActivity.ACTION_OPEN_COMMENT_NOTIFICATION";

    @Override
    protected BrickListCustomiser getBrickListCustomiser() {
        return new PersonalBrickListCustomiser(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            openNotifiedBrick(getIntent(), ACTION_OPEN_COMMENT_NOTIFICATION);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotifiedBrick(intent, ACTION_OPEN_COMMENT_NOTIFICATION);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    static class PersonalBrickListCustomiser extends BrickListCustomiser {

        PersonalBrickListCustomiser(Context context, Object tag) {
            super(context, tag);
        }

        @Override
        public Request createRequest(Map<String, String> params, boolean freshStart,
                Response.Listener<BricksRequest.BricksResult> listener, Response.ErrorListener errorListener) {
            return getLumiApi().getTimeline(params, listener, errorListener);
        }

        @Override
        public TimelineType getTimelineType() {
            return TimelineType.Personal;
        }
    }
}
