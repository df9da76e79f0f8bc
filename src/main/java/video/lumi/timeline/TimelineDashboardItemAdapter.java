/*
 * Feeds a RecyclerView dashboard with eight kinds of rows, picked by view types 0 to 7: an add
 * button, followable topic and publisher rows, a colored header, Twitter and Facebook login rows,
 * a profile button with a like count and avatar, and profile stats. Topic and publisher rows flip
 * the selected flag on their list item and call InterestController to follow or unfollow. Login
 * rows call back into the adapter, which reloads interests. The host activity must pass its
 * onActivityResult calls to the adapter so the login rows can finish their flows. formatDuration
 * turns millisecond values into text for the rows and the stats.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import video.lumi.BaseFacebookListener;
import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.BricksRequest;
import video.lumi.facebook.DefaultFacebookListener;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.twitter.DefaultTwitterLoginListener;
import video.lumi.twitter.TwitterLoginView;
import video.lumi.utils.AsyncImageLoader;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.Resources;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.HeaderViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;
import video.lumi.volley.SnappingNetworkImageView;

class TimelineDashboardItemAdapter extends SimpleRecyclingAdapter {
    private final Activity mActivity;
    private final ImageManager imageManager;
    private final InterestController interestController;
    /**
     * When true, tapping a topic or publisher row opens that item's screen; when false, the row
     * tap toggles following, just like the toggle button.
     */
    private final boolean openOnClick;

    public TimelineDashboardItemAdapter(Activity activity, ImageManager imageManager,
                                        InterestController interestController,
                                        List<RecyclingViewHolder.ListItem> items,
                                        boolean openOnClick) {
        // The item list is kept by SimpleRecyclingAdapter; this subclass adds only view holder
        // creation and result forwarding.
        super(items);
        this.mActivity = activity;
        this.interestController = interestController;
        this.imageManager = imageManager;
        this.openOnClick = openOnClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates so that callers who want the narrower RecyclingViewHolder type can use the
        // same creation path.
        return createRecyclingViewHolder(parent, viewType);
    }

    /**
     * Each case inflates its own layout from the parent's context and passes the activity,
     * controller or API the holder needs. A viewType outside 0 to 7 matches no case, and null is
     * returned.
     */
    public RecyclingViewHolder createRecyclingViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclingViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                view = AddButtonViewHolder.inflate(inflater, parent);
                viewHolder = new AddButtonViewHolder(view, mActivity, interestController, imageManager);
                break;

            case 1:
                view = TopicViewHolder.inflate(inflater, parent);
                viewHolder = new TopicViewHolder(view, mActivity, interestController, imageManager, openOnClick);
                break;

            case 2:
                view = PublisherViewHolder.inflate(inflater, parent);
                viewHolder = new PublisherViewHolder(view, mActivity, interestController, imageManager, openOnClick);
                break;

            case 3:
                // The header is a generic colored view tinted with darkSlateGrayClr, not a layout
                // of this adapter.
                view = HeaderViewHolder.createColoredView(inflater, parent, mActivity.getResources().getColor(R.color.darkSlateGrayClr));
                viewHolder = new HeaderViewHolder(view, mActivity);
                break;

            case 4:
                view = TwitterLoginViewHolder.inflate(inflater, parent);
                // Kept in a field so onActivityResult can reach it; creating another Twitter row
                // replaces this reference, so results go only to the most recently created one.
                twitterLoginHolder = new TwitterLoginViewHolder(view, this, mActivity, interestController);
                viewHolder = twitterLoginHolder;
                break;

            case 5:
                view = FacebookLoginViewHolder.inflate(inflater, parent);
                // Kept for onActivityResult in the same way as the Twitter holder; a later
                // Facebook row replaces it.
                facebookLoginHolder = new FacebookLoginViewHolder(view, this, mActivity, interestController);
                viewHolder = facebookLoginHolder;
                break;

            case 6:
                view = ProfileButtonViewHolder.inflate(inflater, parent);
                // The profile button needs only the API, which is taken from the controller.
                viewHolder = new ProfileButtonViewHolder(view, mActivity, interestController.getApi());
                break;

            case 7:
                view = ProfileStatsViewHolder.inflate(inflater, parent);
                // Creating this holder registers a listener and starts a profile load in its
                // constructor, so each creation triggers a request.
                viewHolder = new ProfileStatsViewHolder(view, mActivity, interestController);
                break;
        }

        return viewHolder;
    }

    /**
     * Both stay null until a row of type 4 or 5 has been created; onActivityResult skips the null
     * ones.
     */
    private TwitterLoginViewHolder twitterLoginHolder;
    private FacebookLoginViewHolder facebookLoginHolder;

    /**
     * Both holders receive every result unfiltered; no request code is checked here, and each
     * holder passes the result to its own login component.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (twitterLoginHolder != null) {
            twitterLoginHolder.onActivityResult(requestCode, resultCode, data);
        }

        if (facebookLoginHolder != null) {
            facebookLoginHolder.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from the Twitter holder's saveLogin once the token is stored, so interests are
     * fetched again after the account change.
     */
    public void onTwitterLoggedIn() {
        interestController.loadInterests();
    }

    /**
     * Called from the Facebook listener's onTokenSent, after the token has reached the API, to
     * fetch interests again.
     */
    public void onFacebookLoggedIn() {
        interestController.loadInterests();
    }

    // Formats milliseconds as hours, minutes and seconds; returns ifZero when nothing is left
    static String formatDuration(Context context, int durationMillis, String ifZero) {
        // Parts are appended in order of hours, minutes, then seconds, each followed by a space.
        // Zero parts are left out entirely, so 3,725,000 ms gives hours 1, minutes 2 and seconds
        // 5, while 60,000 ms gives only a minutes part.
        String durationText = "";

        // Integer division with no upper cap, so 90,000,000 ms gives 25 hours rather than rolling
        // over into days.
        int hours = durationMillis / (60 * 60 * 1000);
        if (hours > 0) {
            durationText += context.getResources().getQuantityString(R.plurals.hours, hours, hours) + " ";
        }

        // Whole minutes past the last full hour: 3,725,000 / 60,000 = 62, and 62 % 60 = 2.
        int mins = (durationMillis / (60 * 1000)) % 60;
        if (mins > 0) {
            durationText += context.getResources().getString(R.string.xm_minutes, mins) + " ";
        }

        // Leftover milliseconds below one second are dropped, so 1,999 ms counts as 1 second.
        int secs = (durationMillis / 1000) % 60;
        if (secs > 0) {
            durationText += context.getResources().getString(R.string.xs_seconds, secs);
        }

        // Removes the trailing space left when hours or minutes is the last non-zero part.
        durationText = durationText.trim();

        // Reached for 0 ms, for anything under 1,000 ms, and for negative input, where every part
        // is zero or negative and fails its > 0 check.
        if (durationText.isEmpty()) {
            durationText = ifZero;
        }

        return durationText;

    }

    /**
     * Base for the topic and publisher rows: one shared item layout, six looked-up views, a
     * grayscale thumbnail and an accent color drawn from a fixed palette. Subclasses supply bind
     * and the follow logic.
     */
    abstract static class RecommendationSourceViewHolder<T> extends RecyclingViewHolder<T> {
       /**
        * Built once in the static block and shared by every thumbnail.
        */
       private final static ColorMatrixColorFilter grayscaleFilter;
       protected final View rootView;
       protected final ImageManager imageManager;
       protected final InterestController interestController;
       protected final boolean openOnClick;
       protected final AsyncRoundedImageView thumbnailView;
       protected final TextView titleView;
       protected final TextView subtitleView;
       protected final TextView detailView;
       protected final View accentView;
       protected final ToggleButton toggleButton;
       /**
        * Static and shared by all instances; it is filled on the first construction and reused
        * after that, so the colors stay those resolved from the first activity.
        */
       protected static int[] colorPalette;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_item_layout, parent, false);
       }

      public RecommendationSourceViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager, boolean openOnClick) {
          super(view, activity);
          // Lazy, one-time fill: only the first construction resolves the seventeen values read
          // through Resources.getColor.
          if (colorPalette == null) {
              RecommendationSourceViewHolder.colorPalette = new int[]{Resources.getColor(activity, 2131624039), Resources.getColor(activity, 2131624040), Resources.getColor(activity, 2131624041), Resources.getColor(activity, 2131624042), Resources.getColor(activity, 2131624043), Resources.getColor(activity, 2131624044), Resources.getColor(activity, 2131624045), Resources.getColor(activity, 2131624046), Resources.getColor(activity, 2131624047), Resources.getColor(activity, 2131624048), Resources.getColor(activity, 2131624049), Resources.getColor(activity, 2131624050), Resources.getColor(activity, 2131624051), Resources.getColor(activity, 2131624052), Resources.getColor(activity, 2131624053), Resources.getColor(activity, 2131624054), Resources.getColor(activity, 2131624055)};
          }
          this.imageManager = imageManager;
          this.interestController = interestController;
          this.rootView = view;
          // The views are looked up once per holder; the subclasses only write into them in bind.
          this.thumbnailView = Views.findViewInView(this.rootView, 2131689570);
          this.titleView = Views.findViewInView(this.rootView, 2131689885);
          this.subtitleView = Views.findViewInView(this.rootView, 2131689999);
          this.detailView = Views.findViewInView(this.rootView, 2131690000);
          this.accentView = Views.findViewInView(this.rootView, 2131689998);
          this.toggleButton = Views.findViewInView(this.rootView, 2131689632);
          this.openOnClick = openOnClick;
          // Set once per holder, so every image later loaded into this recycled view is drawn
          // through the same filter.
          this.thumbnailView.setColorFilter(grayscaleFilter);
      }

      /**
       * The remainder can be negative for a negative hash, so abs turns it into a valid index. For
       * example, a hash of -20 with 17 colors gives -20 % 17 = -3, and abs gives index 3. Equal
       * names always map to the same color.
       */
      protected void applyAccentColor(int hash) {
          this.accentView.setBackgroundColor(colorPalette[Math.abs(hash % colorPalette.length)]);
      }

      /**
       * Subclasses call this from their constructors, so the font is set once per holder rather
       * than on each bind.
       */
      protected void applyTypeface() {
          TypefaceUtils.applyTypeface(this.titleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.subtitleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.detailView, TypefaceUtils.sourceSansRegular);
      }

      // thumbnails are shown in grayscale
      static {
          // The static block runs when the class loads, before any constructor reads
          // grayscaleFilter; saturation 0 leaves no color in the result.
          ColorMatrix colorMatrix = new ColorMatrix();
          colorMatrix.setSaturation(0.0f);
          grayscaleFilter = new ColorMatrixColorFilter(colorMatrix);
      }
  }

    /**
     * A row with no data; its tap only asks the controller to notify its listeners.
     */
    static class AddButtonViewHolder extends RecyclingViewHolder<Void> {
       private final View rootView;
       private final ImageView imageView;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_add_button_layout, parent, false);
       }

      public AddButtonViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager) {
          super(view, activity);
          this.rootView = view;
          this.imageView = Views.findViewInView(this.rootView, 2131689570);
          // The listener is attached in the constructor because bind has nothing to vary.
          this.rootView.setOnClickListener((v) -> {
              AddButtonViewHolder.onAddClicked(interestController, v);
          });
      }

      private static void onAddClicked(InterestController interestController, View v) {
          // The clicked view plays no part; only the controller notification happens.
          interestController.notifyChanged();
      }

      @Override
      public void bind(Void v) {
      }
  }

    /**
     * A row for one topic; the selected flag on the TopicHolder is the state the toggle shows.
     */
    static class TopicViewHolder
      extends RecommendationSourceViewHolder<TopicHolder> {
       public TopicViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager, boolean openOnClick) {
          super(view, activity, interestController, imageManager, openOnClick);
          this.applyTypeface();
      }

      @Override
      public void bind(TopicHolder item) {
          // Every text, check state and listener is set again on each bind because holders are
          // reused for other items. Otherwise a tap could act on the topic bound before.
          Topic topic = item.topic;
          String imageUrl = LumiApi.getTopicLogoUrl(topic);
          // Without a logo URL no load starts, and the thumbnail keeps whatever it showed before.
          if (imageUrl != null) {
              AsyncImageLoader.loadImage(this.thumbnailView, imageUrl, this.imageManager, android.R.color.transparent);
          }
          this.titleView.setText(topic.getDisplayName());
          this.toggleButton.setChecked(item.selected);
          // Hashing the display name keeps each topic's accent color stable across binds.
          this.applyAccentColor(topic.getDisplayName().hashCode());
          if (this.openOnClick) {
              // Only the row tap depends on openOnClick; the toggle button always toggles.
              this.rootView.setOnClickListener(view -> this.onTopicRowClicked(topic, view));
          } else {
              this.rootView.setOnClickListener(view -> this.onToggleClicked(item, view));
          }
          this.toggleButton.setOnClickListener(view -> this.onToggleButtonClicked(item, view));
          // formatDuration reads the priority as milliseconds. For example, 65,000 gives a minutes
          // part and a seconds part, while any value under 1,000 gives "" and both lines are
          // cleared.
          int priority = topic.getPriority();
          String formattedDuration = TimelineDashboardItemAdapter.formatDuration(this.getActivity(), priority, "");
          if (!formattedDuration.isEmpty()) {
              // The subtitle gets a fixed string resource, and the detail line shows the formatted
              // value.
              this.subtitleView.setText(2131165625);
              this.detailView.setText(formattedDuration);
          } else {
              this.subtitleView.setText("");
              this.detailView.setText("");
          }
      }

      final void onTopicRowClicked(Topic topic, View v) {
          this.openTopic(topic);
      }

      final void onToggleClicked(TopicHolder topicHolder, View v) {
          this.toggleSubscription(topicHolder);
      }

      private void onToggleButtonClicked(TopicHolder topicHolder, View v) {
          this.toggleSubscription(topicHolder);
      }

      /**
       * The flag is flipped on the list item itself, so the choice survives rebinding. The
       * ToggleButton already flips itself on click; setChecked makes it match the item's flag,
       * which also covers a tap on the row rather than on the button. The controller call follows
       * the new value.
       */
      private void toggleSubscription(TopicHolder topicHolder) {
          Topic topic = topicHolder.topic;
          topicHolder.selected = !topicHolder.selected;
          this.toggleButton.setChecked(topicHolder.selected);
          if (topicHolder.selected) {
              this.interestController.followTopic(topic);
          } else {
              this.interestController.unfollowTopic(topic);
          }
      }

      private void openTopic(Topic topic) {
          // TopicActivity.launch gets the holder's activity as the context to start from.
          TopicActivity.launch(this.getActivity(), topic);
      }
  }

    /**
     * Works like the topic row, but for a SiteHolder, and follows or unfollows sites.
     */
    static class PublisherViewHolder
      extends RecommendationSourceViewHolder<SiteHolder> {
       public PublisherViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager, boolean openOnClick) {
          super(view, activity, interestController, imageManager, openOnClick);
          this.applyTypeface();
      }

      @Override
      public void bind(SiteHolder item) {
          Site site = item.site;
          String imageUrl = LumiApi.getSiteLogoUrl(site);
          if (imageUrl != null) {
              AsyncImageLoader.loadImage(this.thumbnailView, imageUrl, this.imageManager, android.R.color.transparent);
          }
          this.titleView.setText(site.getDisplayName());
          this.toggleButton.setChecked(item.selected);
          this.applyAccentColor(site.getDisplayName().hashCode());
          // The row tap opens the site or toggles it depending on openOnClick; the toggle button
          // always toggles.
          if (this.openOnClick) {
              this.rootView.setOnClickListener(view -> this.onSiteRowClicked(site, view));
          } else {
              this.rootView.setOnClickListener(view -> this.onToggleClicked(item, view));
          }
          this.toggleButton.setOnClickListener(view -> this.onToggleButtonClicked(item, view));
          // Same duration handling as the topic row: any priority under 1,000 clears both the
          // subtitle and the detail.
          int priority = site.getPriority();
          String formattedDuration = TimelineDashboardItemAdapter.formatDuration(this.getActivity(), priority, "");
          if (!formattedDuration.isEmpty()) {
              this.subtitleView.setText(2131165625);
              this.detailView.setText(formattedDuration);
          } else {
              this.subtitleView.setText("");
              this.detailView.setText("");
          }
      }

      private void onSiteRowClicked(Site site, View v) {
          this.openSite(site);
      }

      final void onToggleClicked(SiteHolder siteHolder, View v) {
          this.toggleSubscription(siteHolder);
      }

      private void onToggleButtonClicked(SiteHolder siteHolder, View v) {
          this.toggleSubscription(siteHolder);
      }

      /**
       * Flips the item's flag first, then makes the toggle match it and calls followSite or
       * unfollowSite.
       */
      private void toggleSubscription(SiteHolder siteHolder) {
          Site site = siteHolder.site;
          siteHolder.selected = !siteHolder.selected;
          this.toggleButton.setChecked(siteHolder.selected);
          if (siteHolder.selected) {
              this.interestController.followSite(site);
          } else {
              this.interestController.unfollowSite(site);
          }
      }

      private void openSite(Site site) {
          SiteActivity.start(this.getActivity(), site);
      }
  }

    /**
     * A row that starts a Twitter login through an embedded TwitterLoginView and reflects whether
     * an account is present.
     */
    static class TwitterLoginViewHolder extends RecyclingViewHolder<Void> {
       /**
        * Package-private because the anonymous login listener checks it after a saved login.
        */
       final ToggleButton toggleButton;
       private final TextView titleView;
       private final TextView subtitleView;
       private final TwitterLoginView loginView;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.twitter_login_layout, parent, false);
       }

      public TwitterLoginViewHolder(View view, TimelineDashboardItemAdapter adapter, Activity activity, InterestController interestController) {
          super(view, activity);
          this.titleView = Views.findViewInView(view, 2131689885);
          this.subtitleView = Views.findViewInView(view, 2131689999);
          this.loginView = Views.findViewInView(view, 2131690001);
          this.toggleButton = Views.findViewInView(view, 2131689632);
          this.toggleButton.setOnClickListener(v -> this.triggerLogin(v));
          // The listener subclass adds two steps after the stored login: it tells the adapter,
          // which reloads interests, and checks the toggle. After a tap, this is the only place in
          // this holder that sets the toggle checked.
          this.loginView.setTwitterLoginListener(new DefaultTwitterLoginListener(activity, interestController.getApi(), this.loginView){

            @Override
            protected void saveLogin(TwitterAuthToken authToken, boolean justLoggedIn) {
                super.saveLogin(authToken, justLoggedIn);
                adapter.onTwitterLoggedIn();
                toggleButton.setChecked(true);
            }
        });
      }

      // the toggle only forwards the click to the actual login button; it stays unchecked until
      // the login has been saved
      final void triggerLogin(View clickedView) {
          // A ToggleButton flips its own state on click; this undoes that, so the toggle shows
          // checked only after the login completes.
          this.toggleButton.setChecked(false);
          // callOnClick runs the login view's own click handling without a touch event.
          this.loginView.callOnClick();
      }

      @Override
      public void bind(Void item) {
          boolean loggedIn = PackageUtils.hasTwitterAccount(this.getActivity());
          // Fonts are applied here on each bind rather than once in the constructor.
          this.applyTypeface();
          this.toggleButton.setChecked(loggedIn);
          this.toggleButton.setEnabled(!loggedIn);
          this.loginView.setEnabled(!loggedIn);
          if (loggedIn) {
              this.titleView.setText(R.string.twitter_already_logged_in);
              this.subtitleView.setText(R.string.twitter_logged_in_feature_description);
          } else {
              this.titleView.setText(R.string.twitter_login_question);
              this.subtitleView.setText(R.string.twitter_login_feature_description);
          }
      }

      private void applyTypeface() {
          TypefaceUtils.applyTypeface(this.titleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.subtitleView, TypefaceUtils.sourceSansRegular);
      }

      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Called through the adapter's onActivityResult so the login view can complete the flow
          // it started.
          this.loginView.onActivityResult(requestCode, resultCode, data);
      }
  }

    /**
     * A row that runs a Facebook login through LoginManager and shows whether an account is
     * present.
     */
    static class FacebookLoginViewHolder extends RecyclingViewHolder<Void> {
       final ToggleButton toggleButton;
       private final TextView titleView;
       private final TextView subtitleView;
       final ImageView loginButtonView;
       private final CallbackManager callbackManager;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.facebook_login_layout2, parent, false);
       }

      public FacebookLoginViewHolder(View view, TimelineDashboardItemAdapter adapter, Activity activity, InterestController interestController) {
          super(view, activity);
          this.titleView = Views.findViewInView(view, 2131689885);
          this.subtitleView = Views.findViewInView(view, 2131689999);
          this.loginButtonView = Views.findViewInView(view, 2131690001);
          this.toggleButton = Views.findViewInView(view, 2131689632);
          // Each holder has its own CallbackManager; login results reach the listener below only
          // when onActivityResult passes them in.
          this.callbackManager = CallbackManager.Factory.create();
          final LoginManager loginManager = LoginManager.getInstance();
          // The listener handles three outcomes. On a login error or a token error, the row resets
          // to unchecked with the button enabled so the user can retry. On a sent token, the row
          // locks as logged in and tells the adapter.
          loginManager.registerCallback(this.callbackManager, new DefaultFacebookListener(activity, interestController.getApi()){

            @Override
            public Analytics.Category getCategory() {
                return Analytics.Category.Timeline;
            }

            @Override
            public void onError(FacebookException error) {
                super.onError(error);
                // Undoing the checked state and enabling the button again allows another attempt.
                toggleButton.setChecked(false);
                loginButtonView.setEnabled(true);
            }

            @Override
            public void onTokenSent(Boolean connected) {
                super.onTokenSent(connected);
                // The connected value goes only to the superclass; the row is marked done whatever
                // it holds.
                toggleButton.setChecked(true);
                toggleButton.setEnabled(false);
                loginButtonView.setEnabled(false);
                adapter.onFacebookLoggedIn();
            }

            @Override
            public void onTokenError(VolleyError error) {
                super.onTokenError(error);
                // Resets the row exactly as onError does.
                toggleButton.setChecked(false);
                loginButtonView.setEnabled(true);
            }
        });
          this.toggleButton.setOnClickListener(v -> this.triggerLogin(v));
          // The login button asks LoginManager for BaseFacebookListener.readPermissions on behalf
          // of the activity. The outcome returns through onActivityResult, then callbackManager,
          // then the listener registered above.
          this.loginButtonView.setOnClickListener(v -> FacebookLoginViewHolder.logInWithFacebook(loginManager, activity, v));
      }

      // the toggle only forwards the click to the actual login button; it stays unchecked until
      // the token has been sent
      final void triggerLogin(View clickedView) {
          // Undoes the toggle's own flip on click, so it shows checked only once onTokenSent runs.
          this.toggleButton.setChecked(false);
          this.loginButtonView.callOnClick();
      }

      static void logInWithFacebook(LoginManager loginManager, Activity activity, View clickedView) {
          loginManager.logInWithReadPermissions(activity, Arrays.asList(BaseFacebookListener.readPermissions));
      }

      @Override
      public void bind(Void item) {
          // Like the Twitter row, the state comes from PackageUtils on every bind; when logged in,
          // both controls are disabled.
          boolean loggedIn = PackageUtils.hasFacebookAccount(this.getActivity());
          this.applyTypeface();
          this.toggleButton.setChecked(loggedIn);
          this.toggleButton.setEnabled(!loggedIn);
          this.loginButtonView.setEnabled(!loggedIn);
          if (loggedIn) {
              this.titleView.setText(R.string.facebook_already_logged_in);
              this.subtitleView.setText(R.string.facebook_logged_in_feature_description);
          } else {
              this.titleView.setText(R.string.facebook_login_question);
              this.subtitleView.setText(R.string.facebook_login_feature_description);
          }
      }

      private void applyTypeface() {
          TypefaceUtils.applyTypeface(this.titleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.subtitleView, TypefaceUtils.sourceSansRegular);
      }

      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // The CallbackManager hands the result on to the callback registered in the constructor.
          this.callbackManager.onActivityResult(requestCode, resultCode, data);
      }
  }

    /**
     * A row showing the count of saved items and an avatar taken from the newest liked brick;
     * tapping it opens the profile.
     */
    static class ProfileButtonViewHolder extends RecyclingViewHolder<Void> {
       private View rootView;
       private SnappingNetworkImageView avatarView;
       private TextView countView;
       private LumiApi lumiApi;
       /**
        * Holds the last brick whose image was loaded, so repeated results don't reload the same
        * avatar.
        */
       private Brick brick;
       private Activity mActivity;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_profile_button_layout, parent, false);
       }

      public ProfileButtonViewHolder(View view, Activity activity, LumiApi lumiApi) {
          super(view, activity);
          this.mActivity = activity;
          this.lumiApi = lumiApi;
          this.rootView = view;
          this.avatarView = Views.findViewInView(this.rootView, 2131689570);
          this.countView = Views.findViewInView(this.rootView, 2131689885);
      }

      @Override
      public void bind(Void item) {
          // The count defaults to 0 when there is no sync database, so the row still shows text.
          SavedSyncDb savedSyncDb = LikeSkip.getSavedSyncDb();
          int count = 0;
          if (savedSyncDb != null) {
              count = (int)savedSyncDb.getCount();
          }
          // The plural form follows the count; for example, 1 selects the singular quantity
          // string.
          String countText = this.mActivity.getResources().getQuantityString(2131230732, count, count);
          this.countView.setText(countText);
          // Each bind also starts a new likes timeline request for the current user. The reply
          // arrives later in onLikesLoaded, and a failure is only logged.
          this.rootView.setOnClickListener(this::onButtonClicked);
          this.lumiApi.getLikesTimeline(this.mActivity, UserRef.SELF, null, result -> this.onLikesLoaded(result), error -> ProfileButtonViewHolder.logLikesError(error));
      }

      final void onButtonClicked(View v) {
          ProfileActivity.start(this.mActivity);
      }

      final void onLikesLoaded(BricksRequest.BricksResult result) {
          // Only the first brick is used; an empty array leaves both the avatar and the stored
          // brick unchanged.
          Brick[] bricks = result.getBricks();
          if (bricks.length > 0) {
              Brick b = bricks[0];
              // only reload the image when the first brick changed
              if (this.brick == null || !this.brick.equals(b)) {
                  // A new first brick with no image is still stored as brick, so the next
                  // identical result does nothing.
                  if (b.hasImage()) {
                      LumiApplication app = LumiApplication.getApplicationInstance();
                      ImageManager imageManager = app.getImageManager();
                      // The shared ImageManager comes from the application instance, not from the
                      // one passed to the adapter.
                      imageManager.loadImageInto(b.getImageUrl(), this.avatarView, 1.0f);
                  }
                  this.brick = b;
              }
          }
      }

      static void logLikesError(VolleyError error) {
          // On failure, the count and avatar keep whatever they showed before.
          Log.e("TimelineDIAdapter", "Cannot fetch likes timeline.", error);
      }
  }

    /**
     * A row that shows the join month, this month's read count and the total read time from the
     * profile loaded by the controller.
     */
    static class ProfileStatsViewHolder extends RecyclingViewHolder<Void> {
       final TextView dateValue;
       final TextView countValue;
       final TextView statsValue;
       private final TextView dateLabel;
       private final TextView countLabel;
       private final TextView statsLabel;
       /**
        * Shared by all instances, with the month name and year formatted in the device locale read
        * when the class loads.
        */
       static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

       public static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_profile_stats_layout, parent, false);
       }

      /**
       * The values are filled by the listener, not by bind. Each holder created adds one more
       * listener to the controller.
       */
      public ProfileStatsViewHolder(View view, Activity activity, InterestController interestController) {
          super(view, activity);
          this.dateLabel = Views.findViewInView(view, 2131690005);
          this.dateValue = Views.findViewInView(view, 2131690006);
          this.countLabel = Views.findViewInView(view, 2131690007);
          this.countValue = Views.findViewInView(view, 2131690008);
          this.statsLabel = Views.findViewInView(view, 2131690003);
          this.statsValue = Views.findViewInView(view, 2131690004);
          this.applyTypeface();
          interestController.addListener(new InterestController.Listener(){

            @Override
            public void onProfileLoaded(Date dateJoined, int readCountMonth, int readDuration) {
                // All three values are overwritten whenever the controller reports a loaded
                // profile.
                dateValue.setText(dateFormat.format(dateJoined));
                String countText = activity.getResources().getQuantityString(2131230728, readCountMonth, readCountMonth);
                countValue.setText(countText);
                // readDuration is read as milliseconds. The fallback is a string resource
                // formatted with 0, so a total under one second still shows a value instead of an
                // empty line.
                String durationText = TimelineDashboardItemAdapter.formatDuration(activity, readDuration, activity.getString(2131165627, 0));
                statsValue.setText(durationText);
            }

            @Override
            public void onProfileError(VolleyError error) {
                // A short toast, plus the same placeholder string in all three value views.
                Toast.makeText(activity, 2131165406, Toast.LENGTH_SHORT).show();
                dateValue.setText(2131165539);
                countValue.setText(2131165539);
                statsValue.setText(2131165539);
            }
        });
          // The load starts only after the listener is added, so its result reaches this holder.
          interestController.loadProfile();
      }

      private void applyTypeface() {
          TypefaceUtils.applyTypeface(this.dateLabel, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.dateValue, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.countLabel, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.countValue, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.statsLabel, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.statsValue, TypefaceUtils.sourceSansRegular);
      }

      @Override
      public void bind(Void item) {
      }
  }
}
