/*
 * Shows a swipeable carousel of video timelines: a digest page first, then one page per interest
 * loaded through InterestController. The static start helpers launch it, optionally with a Topic
 * or Site extra. After each load the listener hands the list to the inner adapter and jumps to the
 * page matching that extra. A spinner replaces the pager from each load request until the listener
 * reports success or an error. A promo banner stays visible until dismissed, and the dismissal is
 * stored in LumiPreferences so later launches hide it at once.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.preferences.LumiPreferences;
import video.lumi.utils.Views;
import video.lumi.view.LumiSpinner;

public class VideoTimelineCarouselActivity extends LumiActivity {
    private InterestController interestController;
    private LumiSpinner loadingSpinner;
    private View promoView;
    private View dismissButton;

    ViewPager mViewPager;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, VideoTimelineCarouselActivity.class));
    }

    public static void startWithTopic(Activity activity, Topic topic) {
        Intent intent = new Intent(activity, VideoTimelineCarouselActivity.class);
        // The cast selects the Parcelable overload of putExtra, so getInterestFromIntent can read
        // the topic back with getParcelableExtra under the same key.
        intent.putExtra("topic_key", (Parcelable) topic);
        activity.startActivityIfNeeded(intent, 0);
    }

    public static void startWithSite(Activity activity, Site site) {
        Intent intent = new Intent(activity, VideoTimelineCarouselActivity.class);
        intent.putExtra("site_key", site);
        activity.startActivityIfNeeded(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_timeline_carousel);
        loadingSpinner = Views.findViewInActivity(this, R.id.loading);
        LumiPreferences lumiPreferences = LumiPreferences.getInstance(this);
        promoView = Views.findViewInActivity(this, R.id.promo);
        // The dismiss listener is wired only while the promo is still pending; once dismissed, the
        // banner is hidden immediately and its button is never looked up.
        if (!lumiPreferences.hasDismissedVideoPromo()) {
            dismissButton = Views.findViewInActivity(this, R.id.promo_dismiss);
            dismissButton.setOnClickListener(view ->
                    dismissPromo(lumiPreferences, view));
        } else {
            promoView.setVisibility(View.GONE);
        }
        // The adapter starts with an empty interest list, so getCount is 1 and the pager holds
        // only the digest page until interests arrive.
        VideoInterestTimelineAdapter adapter = new VideoInterestTimelineAdapter(this, getSupportFragmentManager());
        mViewPager = Views.findViewInActivity(this, R.id.carouselPager);
        mViewPager.setAdapter(adapter);
        // Add interest pager sources
        interestController = new InterestController(getApi());
        interestController.addListener(new InterestController.Listener() {
            @Override
            public void onInterestsLoaded(List<Interest> data) {
                // The spinner is hidden even for an empty result, which leaves the digest as the
                // only page.
                showContent();
                if (!data.isEmpty()) {
                    adapter.setInterests(data);
                    Interest interestFromIntent = getInterestFromIntent();
                    if (interestFromIntent != null) {
                        // List.indexOf relies on Interest equality; an interest missing from the
                        // list gives -1 + 1 = 0, which selects the digest page.
                        int interestPosition = adapter.indexOfInterest(interestFromIntent);
                        mViewPager.setCurrentItem(interestPosition);
                    }
                }
            }

            @Override
            public void onLoadError(VolleyError error) {
                showContent();
            }
        });
        // The spinner goes up before the request, and both listener callbacks take it down again.
        showLoading();
        interestController.loadInterests();
    }

    /**
     * Hides the banner for this session and persists the dismissal so onCreate skips the promo on
     * later launches.
     */
    final void dismissPromo(LumiPreferences lumiPreferences, View view) {
        promoView.setVisibility(View.GONE);
        lumiPreferences.setVideoPromoDismissed();
    }

    /**
     * The site extra is checked first, so an intent carrying both extras selects the site; with
     * neither extra this returns null and the current page is kept.
     */
    final Interest getInterestFromIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("site_key")) {
            return intent.getParcelableExtra("site_key");
        } else if (intent.hasExtra("topic_key")) {
            return intent.getParcelableExtra("topic_key");
        } else {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getInterestFromIntent see the extras of the newest
        // launch; the onResume that follows reloads the interests and applies that selection.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume shows the spinner and reloads, so the page list and the selected interest
        // are refreshed each time the screen returns.
        showLoading();
        interestController.loadInterests();
    }

    private void showLoading() {
        loadingSpinner.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);
    }

    final void showContent() {
        loadingSpinner.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Maps pager positions to timelines: position 0 is the digest, and position n is interests[n -
     * 1].
     */
    public class VideoInterestTimelineAdapter extends FragmentStatePagerAdapter {

        private List<Interest> interests = new ArrayList<>();
        final VideoTimelineCarouselActivity activity;

        public VideoInterestTimelineAdapter(VideoTimelineCarouselActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment timelineFragment;
            if (position == 0) {
                // The digest page takes no arguments, unlike the interest pages below.
                timelineFragment = new VideoInterestTimelineFragment.DigestVideoTimelineFragment();
            } else {
                Interest interest = interests.get(position - 1);
                Bundle bundle = new Bundle();
                // The concrete fragment class is chosen by the interest's runtime type, and both
                // types share the "interest_object" argument key; any other Interest subtype
                // throws.
                if (interest instanceof Topic) {
                    bundle.putParcelable("interest_object", (Topic) interest);
                    timelineFragment = new VideoInterestTimelineFragment.TopicVideoInterestTimelineFragment();
                } else if (interest instanceof Site) {
                    bundle.putParcelable("interest_object", (Site) interest);
                    timelineFragment = new VideoInterestTimelineFragment.SiteVideoInterestTimelineFragment();
                } else {
                    throw new IllegalArgumentException("Unknown interest type");
                }
                timelineFragment.setArguments(bundle);
            }
            return timelineFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes the pager destroy and re-request all
            // fragments on notifyDataSetChanged, so a new interest list never leaves a stale
            // fragment at a shifted position.
            return POSITION_NONE; // never cache fragments
        }

        @Override
        public int getCount() {
            // One extra page for the digest; for example, 3 interests give 4 pages.
            return interests.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return activity.getString(R.string.digest);
            }
            // digest occupies the first page
            Interest interest = interests.get(position - 1);
            return interest.getDisplayName();
        }

        public void setInterests(List<Interest> interests) {
            // The whole list is replaced, and notifyDataSetChanged together with POSITION_NONE
            // rebuilds every page.
            this.interests = interests;
            notifyDataSetChanged();
        }

        public int indexOfInterest(Interest interest) {
            // add 1 for index as digest is always first
            return interests.indexOf(interest) + 1;
        }
    }
}
