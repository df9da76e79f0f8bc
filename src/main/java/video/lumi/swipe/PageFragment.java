/*
 * Displays one brick as a swipeable page. The brick comes from the arguments or is fetched by its
 * short discover hash; binding then sets title, site and topics, loads the body into a WebView,
 * and chains three requests (reactions, likers, follows) that end by notifying the brick's
 * observers, this page included. WebState tracks each content load, and both the Chrome client's
 * progress and the stand-alone client's finish callback feed showContentIfReady, which swaps the
 * loading view for the WebView once per load. The controls bar snaps away on scroll, and while it
 * is snapped the host's ActionAdapter is given a like toggle. Observer registration, requests and
 * the WebView end in onDestroyView.
 */
package video.lumi.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.WebPageActivity;
import video.lumi.activity.swipe.TopicActivity;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.api.data.User;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.FollowsRequest;
import video.lumi.api.requests.ReactionsRequest;
import video.lumi.api.requests.UsersRequest;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;
import video.lumi.sharing.Sharing;
import video.lumi.timeline.LikeSkip;
import video.lumi.timeline.SiteActivity;
import video.lumi.view.LikesView;
import video.lumi.utils.Views;

/**
 * One brick as a page: site header, topics, the web content and the page controls. The brick is
 * passed in, or fetched by its short discover hash. While the page has its view, it observes the
 * brick and shows its comment count and likes whenever another screen (the comments panel) changes them.
 */
public class PageFragment extends SwipeableFragment implements Observer {

    private static final String TAG = "PageFragment";
    private static final String BRICK_ARG = "brick";
    private static final String STANDALONE_ARG = "standalone";
    private static final String SINGLE_BRICK_MODE_ARG = "singleBrickMode";
    private static final String SHORT_DISCOVER_HASH_ARG = "shortDiscoverHash";

    /**
     * Created in onCreate; onDestroyView cancels its requests together with the view.
     */
    private LumiApi api;
    /**
     * Null for pages built from a discover hash until onBrickResponse sets it.
     */
    private Brick brick;
    private String shortDiscoverHash;
    /**
     * Stand-alone pages (the reader) let the WebView follow links itself; others hand every link
     * to handleUrl.
     */
    private boolean standalone;
    /**
     * False only on a site's own timeline, where the site header does not open the site again.
     */
    private boolean singleBrickMode;
    /**
     * The stack item this page is shown for; set in onSwipeableItemShown, and it receives the
     * brick when the brick binds.
     */
    private SwipeableItem swipeableItem;
    private BrickLoadedListener brickLoadedListener;
    /**
     * Kept so onCreateView can apply an adapter that was set before the view existed.
     */
    private ActionAdapter actionAdapter;
    /**
     * Guards the reveal, so the WebView is shown and the loading view hidden only once per content
     * load.
     */
    private boolean contentShown;
    /**
     * Mirrors the follow button's label; it flips before the server answers and onFollowError
     * restores it.
     */
    private boolean followingSite;

    ProgressBar progressBar;
    /**
     * One instance is reused for every load; start() resets it.
     */
    WebState webState = new WebState();
    private WebView webView;
    private View webContainer;
    private View loadingView;
    private View errorView;
    private View controlsView;
    private View webBackButton;
    private TextView commentsButton;
    private TextView followButton;
    private LikesView likesView;
    /**
     * Null outside the view's lifetime; setActionAdapter checks it before wiring the snap
     * listener.
     */
    private SnapViewBehavior snapViewBehavior;

    public static PageFragment newInstance(Brick brick, boolean standalone, boolean singleBrickMode) {
        Bundle args = new Bundle();
        args.putParcelable(BRICK_ARG, brick);
        args.putBoolean(STANDALONE_ARG, standalone);
        args.putBoolean(SINGLE_BRICK_MODE_ARG, singleBrickMode);
        return create(args);
    }

    /**
     * Stand-alone and single-brick with no brick yet, so onCreateView fetches the brick.
     */
    public static PageFragment newInstanceForDiscoverHash(String shortDiscoverHash) {
        Bundle args = new Bundle();
        args.putString(SHORT_DISCOVER_HASH_ARG, shortDiscoverHash);
        args.putBoolean(STANDALONE_ARG, true);
        args.putBoolean(SINGLE_BRICK_MODE_ARG, true);
        return create(args);
    }

    /**
     * Same as newInstanceForDiscoverHash except that it is not stand-alone, so links go to
     * handleUrl.
     */
    public static PageFragment newLazyInstance(String shortDiscoverHash) {
        Bundle args = new Bundle();
        args.putString(SHORT_DISCOVER_HASH_ARG, shortDiscoverHash);
        args.putBoolean(STANDALONE_ARG, false);
        args.putBoolean(SINGLE_BRICK_MODE_ARG, true);
        return create(args);
    }

    private static PageFragment create(Bundle args) {
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Null when the fragment was created from a discover hash.
        brick = args.getParcelable(BRICK_ARG);
        shortDiscoverHash = args.getString(SHORT_DISCOVER_HASH_ARG);
        standalone = args.getBoolean(STANDALONE_ARG);
        singleBrickMode = args.getBoolean(SINGLE_BRICK_MODE_ARG);
        api = LumiApplication.getApplicationInstance().createApiWithOwner(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        progressBar = Views.findViewInView(view, R.id.page_progress);
        webView = Views.findViewInView(view, R.id.page_web_view);
        webContainer = Views.findViewInView(view, R.id.page_web_container);
        loadingView = Views.findViewInView(view, R.id.page_loading);
        errorView = Views.findViewInView(view, R.id.page_error);
        controlsView = Views.findViewInView(view, R.id.page_controls);
        webBackButton = Views.findViewInView(view, R.id.page_back_button);
        commentsButton = Views.findViewInView(view, R.id.page_comments_button);
        followButton = Views.findViewInView(view, R.id.page_follow_button);
        likesView = Views.findViewInView(view, R.id.page_likes);
        // Reset for a recreated view, so the first load in the new WebView can reveal it.
        contentShown = false;

        setupWebView();

        webBackButton.setOnClickListener(this::onBackButtonClick);
        Views.findViewInView(view, R.id.page_browser_button).setOnClickListener(this::onBrowserButtonClick);
        Views.findViewInView(view, R.id.page_share_button).setOnClickListener(this::onShareButtonClick);
        commentsButton.setOnClickListener(this::onCommentsButtonClick);
        likesView.setOnClickListener(this::onReactionsButtonClick);
        followButton.setOnClickListener(this::onFollowButtonClick);
        bindAction(Views.findViewInView(view, R.id.page_retry_button), this::reloadPage);
        bindAction(Views.findViewInView(view, R.id.page_error_browser_button), this::openInBrowser);
        bindAction(Views.findViewInView(view, R.id.page_error_copy_button), this::copyLink);
        bindAction(Views.findViewInView(view, R.id.page_error_share_button), this::sharePage);

        snapViewBehavior = SnapViewBehavior.from(controlsView);
        // Copied to a local, so the header click keeps the behavior of this view even after
        // onDestroyView clears the field.
        SnapViewBehavior behavior = snapViewBehavior;
        Views.findViewInView(view, R.id.page_header).setOnClickListener(v -> onHeaderClicked(behavior, v));
        // An adapter set before the view existed is applied now that snapViewBehavior exists.
        if (actionAdapter != null) {
            setActionAdapter(actionAdapter);
        }
        // The page keeps its content clear of the controls bar laid over its bottom edge.
        controlsView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The inset is the height of the controls bar; for example, top 1700 and bottom 1900
            // give a bottom margin of 200 px.
            int inset = bottom - top;
            // Posted so that the margin changes after the current layout pass instead of inside
            // it.
            v.post(() -> applyBottomInset(inset));
        });

        // A passed brick binds at once; otherwise the loading view shows until the fetch returns.
        if (brick != null) {
            bindBrick(view, brick);
        } else {
            fetchBrick();
        }
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The dialog is logged and cancelled, and returning true means the WebView shows nothing.
                Log.i("PageFragment", String.format("Page %s attempted to show a Javascript dialog with message: %s", url, message));
                result.cancel();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows every raw report, even one lower than before.
                progressBar.setProgress(newProgress);
                // Only the highest progress seen counts, so a lower later report cannot undo the check
                // below.
                webState.maxProgress = Math.max(webState.maxProgress, newProgress);
                // The reveal threshold is above 25 of 100, so a report of 30 shows the page before
                // it finishes.
                if (webState.maxProgress > 25) {
                    showContentIfReady();
                    updateWebControls();
                }
                // At 100 the bar fades out over 100 ms and is then set GONE. Any lower value makes it
                // visible again.
                if (newProgress == 100) {
                    progressBar.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Opacity is restored to 1 before the bar is set GONE, so showing it again later does not
                            // leave it invisible.
                            progressBar.setAlpha(1.0f);
                            progressBar.setVisibility(View.GONE);
                        }
                    }).start();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Stand-alone pages use the base client, which also reports finished loads; the other
        // client only reroutes links.
        if (standalone) {
            webView.setWebViewClient(new WebViewClientBase(this) {
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A null URL is left to the WebView. Every other URL goes to handleUrl and is not loaded
                    // by the WebView itself.
                    if (url == null) {
                        return false;
                    }
                    handleUrl(url);
                    return true;
                }
            });
        }
        // setOnScrollChangeListener exists from API 23 on; below that, WebView scrolling does not
        // move the controls.
        if (Build.VERSION.SDK_INT >= 23) {
            // Passes the vertical scroll delta, positive when scrolling further down; for example,
            // y 400 after 300 gives 100.
            webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> snapViewBehavior.onContentScrolled(controlsView, y - oldY));
        }
    }

    private void fetchBrick() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        api.getBrickByLink(shortDiscoverHash, this::onBrickResponse, this::onBrickError);
    }

    void onBrickResponse(Brick brick) {
        // A brick replaced by a new fetch stops updating this page.
        if (this.brick != null) {
            this.brick.deleteObserver(this);
        }
        this.brick = brick;
        // The view may already be gone when the response arrives; the brick is still stored, so a
        // later onCreateView binds it.
        if (getView() != null) {
            bindBrick(getView(), brick);
        }
    }

    void onBrickError(VolleyError error) {
        Log.w(TAG, "Cannot fetch brick " + shortDiscoverHash, error);
        if (getView() != null) {
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void bindBrick(View view, Brick brick) {
        errorView.setVisibility(View.GONE);
        TextView titleView = Views.findViewInView(view, R.id.page_title);
        titleView.setText(brick.getTitle());
        // The title opens the brick's URL through openUrl, which follows the external-links
        // preference.
        bindAction(titleView, () -> openUrl(brick.getUrl()));
        bindSite(view, brick.getSite());
        bindTopics(view, brick.getTopics());
        // Every bind starts both the content load and the reactions chain.
        loadContent();
        loadReactions(brick);
        // The observer is removed in onDestroyView or when a refetch replaces the brick.
        brick.addObserver(this);

        if (swipeableItem != null) {
            // Stores the brick on the stack item, so the item holds the loaded value.
            swipeableItem.setLoadedValue(brick);
        }
        if (brickLoadedListener != null) {
            brickLoadedListener.onBrickLoaded(brick);
        }
    }

    private void bindSite(View view, Site site) {
        View siteContainer = Views.findViewInView(view, R.id.page_site_container);
        if (site == null) {
            siteContainer.setVisibility(View.GONE);
            return;
        }
        TextView siteNameView = Views.findViewInView(view, R.id.page_site_name);
        siteNameView.setText(site.getDisplayName());
        if (singleBrickMode) {
            siteContainer.setOnClickListener(v -> onSiteClicked(site, v));
        }
        ImageView logoView = Views.findViewInView(view, R.id.page_site_logo);
        View logoFrame = Views.findViewInView(view, R.id.page_site_logo_frame);
        // The logo frame stays hidden unless a bitmap arrives.
        api.getSiteLogo(site, bitmap -> onSiteLogoLoaded(logoView, logoFrame, bitmap), error -> logSiteLogoError(site, error));
        // The user's followed sites decide the follow button's label; a failure is logged with the
        // site-logo message and the label stays as laid out.
        api.getMySites(this::onMySitesLoaded, error -> logSiteLogoError(site, error));
    }

    final void onSiteLogoLoaded(ImageView logoView, View logoFrame, Bitmap bitmap) {
        // A null bitmap leaves the logo hidden.
        if (bitmap != null) {
            logoView.setImageBitmap(bitmap);
            logoFrame.setVisibility(View.VISIBLE);
        }
    }

    static void logSiteLogoError(Site site, VolleyError error) {
        Log.w(TAG, "Couldn't fetch site data for " + site, error);
    }

    final void onSiteClicked(Site site, View v) {
        SiteActivity.start(getActivity(), site);
    }

    private void bindTopics(View view, List<Topic> topics) {
        ViewGroup topicsView = Views.findViewInView(view, R.id.page_topics);
        // Cleared first, so a rebind after a refetch does not pile up topic views.
        topicsView.removeAllViews();
        if (topics == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        for (Topic topic : topics) {
            TextView topicView = (TextView) inflater.inflate(R.layout.item_page_topic, topicsView, false);
            topicView.setText(topic.getDisplayName());
            topicView.setOnClickListener(v -> onTopicClicked(topic, v));
            topicsView.addView(topicView);
        }
    }

    void onTopicClicked(Topic topic, View v) {
        TopicActivity.start(getActivity(), topic);
    }

    private void loadContent() {
        contentShown = false;
        // INVISIBLE rather than GONE, so the WebView keeps its place in the layout while loading.
        webView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        // Resets progress and finish state, so the threshold and endTime count for this load only.
        webState.start();
        String html = brick.getBodyHtml();
        // Order of sources: the inline body HTML with the page URL as base for relative links,
        // then the AMP URL, then the page URL.
        if (html != null && !html.isEmpty()) {
            webView.loadDataWithBaseURL(brick.getUrl(), html, "text/html", "utf-8", null);
        } else if (brick.getAmpUrl() != null) {
            webView.loadUrl(brick.getAmpUrl());
        } else {
            webView.loadUrl(brick.getUrl());
        }
    }

    void reloadPage() {
        // With no brick yet, Retry fetches it again; otherwise only the content reloads.
        if (brick == null) {
            fetchBrick();
        } else {
            errorView.setVisibility(View.GONE);
            loadContent();
        }
    }

    WebState getWebState() {
        return webState;
    }

    void onWebPageFinished() {
        webState.finished = true;
    }

    /**
     * The page is shown once it made some progress or finished loading.
     */
    void showContentIfReady() {
        // For example, progress 30 reveals the page at once, while a page that finishes at 20 is
        // revealed through endTime, which only the stand-alone client sets.
        if (!contentShown && webState.started && (webState.maxProgress > 25 || webState.endTime != 0)) {
            contentShown = true;
            webView.setVisibility(View.VISIBLE);
            // Hiding the loading view is posted, so it runs after the visibility change above has
            // been handled.
            webView.post(this::hideLoadingView);
        }
    }

    void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    void updateWebControls() {
        // webView is null once onDestroyView has run.
        if (webView != null) {
            webBackButton.setEnabled(webView.canGoBack());
        }
    }

    void applyBottomInset(int inset) {
        if (webContainer == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webContainer.getLayoutParams();
        // Only a changed margin is set, so repeated layout passes of the bar do not keep
        // requesting layout.
        if (params.bottomMargin != inset) {
            params.bottomMargin = inset;
            webContainer.setLayoutParams(params);
        }
    }

    final void onHeaderClicked(SnapViewBehavior behavior, View v) {
        behavior.toggle(controlsView);
    }

    private static void bindAction(View button, Runnable action) {
        button.setOnClickListener(v -> runAction(action, v));
    }

    static void runAction(Runnable action, View v) {
        action.run();
    }

    void handleUrl(String url) {
        openUrl(url);
    }

    void openUrl(String url) {
        // Read on each call, so a changed setting applies at once.
        final boolean openInExternalApp = LumiPreferences.getInstance(getContext()).shouldOpenLinksExternally();
        if (LayoutUtils.isSupportFragmentUsable(this)) {
            if (openInExternalApp) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                // The in-app viewer receives the URL as the "url" extra.
                Intent intent = new Intent(getActivity(), WebPageActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            // The same page transition applies to both the external viewer and WebPageActivity.
            getActivity().overridePendingTransition(R.anim.open_page_enter_activity, R.anim.open_page_exit_activity);
        }
    }

    void onBackButtonClick(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        // Runs even when there was no history, keeping the back button's enabled state in step
        // with the WebView.
        updateWebControls();
    }

    void onBrowserButtonClick(View view) {
        openInBrowser();
    }

    void onShareButtonClick(View view) {
        sharePage();
    }

    void openInBrowser() {
        if (brick != null) {
            // Opens the brick's own URL in an external app, never the AMP one.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(brick.getUrl())));
        }
    }

    void sharePage() {
        if (brick != null) {
            Sharing.shareBrick(getActivity(), brick, "page");
        }
    }

    void copyLink() {
        if (brick != null) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is the title and the clip text is the URL.
            clipboard.setPrimaryClip(ClipData.newPlainText(brick.getTitle(), brick.getUrl()));
            Toast.makeText(getContext(), R.string.fragment_page_link_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Comments and likes share one panel, which the host shows.
     */
    void onCommentsButtonClick(View view) {
        getSwipeableFragmentAdapter().showLikesPanel();
    }

    void onReactionsButtonClick(View view) {
        getSwipeableFragmentAdapter().showLikesPanel();
    }

    final void onMySitesLoaded(List<Site> sites) {
        // Site equality decides; a brick without a site never shows as followed.
        setFollowingSite(brick.getSite() != null && sites.contains(brick.getSite()));
    }

    /**
     * The state flips at once; a failed request puts it back.
     */
    void onFollowButtonClick(View view) {
        Site site = brick != null ? brick.getSite() : null;
        if (site == null) {
            return;
        }
        // A one-site list, since the follow calls take a list.
        List<Site> sites = Collections.singletonList(site);
        if (followingSite) {
            // Success only re-enables the button; the label was already flipped below.
            api.unfollowSites(sites, success -> followButton.setEnabled(true), error -> onFollowError(true, error));
        } else {
            api.followSites(sites, success -> followButton.setEnabled(true), error -> onFollowError(false, error));
        }
        // Disabled until either callback runs, so a second tap cannot start a request for a state
        // that has not been confirmed.
        followButton.setEnabled(false);
        setFollowingSite(!followingSite);
    }

    final void onFollowError(boolean wasFollowing, VolleyError error) {
        Log.w(TAG, "Cannot change follow state of " + brick.getSite(), error);
        followButton.setEnabled(true);
        // wasFollowing is the state before the click; for example, a failed follow passes false
        // and the label goes back to Follow.
        setFollowingSite(wasFollowing);
        Toast.makeText(getContext(), R.string.followError, Toast.LENGTH_SHORT).show();
    }

    private void setFollowingSite(boolean following) {
        followingSite = following;
        followButton.setText(following ? R.string.action_following : R.string.action_follow);
    }

    /**
     * Reactions, then the likers, then whom the user follows; each step starts the next one.
     */
    private void loadReactions(Brick brick) {
        api.getReactions(brick, data -> onReactionsLoaded(brick, data), this::onReactionsError);
    }

    final void onReactionsLoaded(Brick brick, ReactionsRequest.ReactionsData data) {
        // The counts go on the brick the request was made for, before the likers are requested.
        brick.updateFromReactions(data);
        // A failure at any step is logged and ends the chain, leaving the earlier steps applied.
        api.getPageLikes(brick.getId(), users -> onLikesLoaded(data, users), this::onReactionsError);
    }

    final void onLikesLoaded(ReactionsRequest.ReactionsData data, UsersRequest.UsersResult users) {
        // Likers are first set in server order and reordered once the follows arrive.
        brick.setLikes(users.users);
        api.getFollows(UserRef.SELF, follows -> onFollowsLoaded(data, users, follows), this::onReactionsError);
    }

    /**
     * Likers the user follows come first.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only this page's brick counts, and only while its views exist.
        if (observable == brick && getView() != null) {
            commentsButton.setText(String.valueOf(brick.getCommentCount()));
            likesView.setLikes(brick.getLikes());
        }
    }

    final void onFollowsLoaded(ReactionsRequest.ReactionsData data, UsersRequest.UsersResult users, FollowsRequest.FollowsResult follows) {
        // Two passes keep server order within each group, followed likers first and then the rest;
        // likers [A, B, C] with only B followed give [B, A, C].
        List<User> likes = new ArrayList<>();
        for (User user : users.users) {
            if (follows.following.contains(user)) {
                likes.add(user);
            }
        }
        for (User user : users.users) {
            // contains uses User equality, so a liker already placed as followed is not added
            // twice.
            if (!likes.contains(user)) {
                likes.add(user);
            }
        }
        // The page's own update shows the new count and likes.
        brick.setLikes(likes);
        brick.notifyObservers();
    }

    void onReactionsError(VolleyError error) {
        Log.w(TAG, "Cannot load reactions of " + brick, error);
    }

    final void onSnapStateChanged(ActionAdapter adapter, boolean snapped, boolean animated) {
        // While the page controls are snapped away, the host offers the like toggle instead.
        adapter.runAction(snapped ? this::toggleSaved : null);
    }

    private void toggleSaved() {
        if (brick == null) {
            return;
        }
        // isLiked decides the direction of each toggle from the brick's current state.
        if (LikeSkip.isLiked(brick)) {
            LikeSkip.unlike(api, brick);
        } else {
            LikeSkip.like(api, null, brick, this::onLikeFailed);
        }
    }

    final void onLikeFailed() {
        // The like can fail after the fragment has left its activity; no toast is shown then.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.reader_like_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void setBrickLoadedListener(BrickLoadedListener listener) {
        brickLoadedListener = listener;
        // A listener set after binding is told at once, so it does not miss a brick that was bound
        // earlier.
        if (brick != null && getView() != null) {
            listener.onBrickLoaded(brick);
        }
    }

    public void setActionAdapter(ActionAdapter adapter) {
        actionAdapter = adapter;
        if (snapViewBehavior != null) {
            // A null adapter clears the snap listener.
            snapViewBehavior.setSnapStateListener(adapter == null ? null
                    : (snapped, animated) -> onSnapStateChanged(adapter, snapped, animated));
        }
        onActionAdapterSet(adapter);
    }

    public Brick getCurrentBrick() {
        return brick;
    }

    @Override
    public void onSwipeableItemShown(SwipeableItem item) {
        super.onSwipeableItemShown(item);
        swipeableItem = item;
        // Only a lazy item with no value yet takes the brick; an item that already holds one keeps
        // it.
        if (brick != null && item.getLoadedValue() == null && item.type == SwipeableItem.LAZY_BRICK) {
            item.setLoadedValue(brick);
        }
    }

    @Override
    public StackView.SwipeType getSwipeType() {
        return StackView.SwipeType.LIKE_SKIP;
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView history; false leaves the key to the host.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Dismissing runs between beginDismiss and endDismiss; the page then leaves its host.
     */
    public void beginDismiss() {
        if (actionAdapter != null) {
            // runAction(null) takes the like toggle away from the host for the page being
            // dismissed.
            actionAdapter.runAction(null);
        }
        // Stops the current load, so the leaving page does no more loading.
        webView.stopLoading();
    }

    public void dismiss(Brick brick) {
        // On failure a toast is shown, but only while the fragment still has a context.
        LikeSkip.dismiss(api, null, brick, this::onDismissFailed);
    }

    public void endDismiss() {
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    final void onDismissFailed() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        if (brick != null) {
            // Unregistering stops update from reaching the views of a destroyed page.
            brick.deleteObserver(this);
        }
        api.cancelRequests();
        // The WebView is destroyed with the view and the field is cleared; updateWebControls and
        // onBackPressed check for null.
        webView.destroy();
        webView = null;
        snapViewBehavior = null;
        super.onDestroyView();
    }

    /**
     * Callback for code that needs to know when a Brick has loaded.
     */
    public interface BrickLoadedListener {
        void onBrickLoaded(Brick brick);
    }

    /**
     * Times are wall-clock milliseconds, and an endTime of 0 means the load has not finished.
     */
    static class WebState {
        long endTime;
        int maxProgress;
        long startTime;
        /**
         * Stays false until the first loadContent, so showContentIfReady waits until a load has
         * begun.
         */
        boolean started = false;
        boolean finished = false;

        WebState() {
        }

        /**
         * Called at the start of each loadContent.
         */
        void start() {
            this.started = true;
            this.startTime = System.currentTimeMillis();
            this.endTime = 0;
            this.finished = false;
            this.maxProgress = 0;
        }

        /**
         * An endTime of 0 means the load is still running, so the current time is used. For example,
         * start 1000 and now 1500 give 500.
         */
        long getElapsedTime() {
            long end = this.endTime == 0 ? System.currentTimeMillis() : this.endTime;
            return end - this.startTime;
        }
    }

    /**
     * Stand-alone pages use it as an anonymous subclass; it lets the WebView follow links and
     * reports finished loads to the fragment.
     */
    abstract static class WebViewClientBase extends WebViewClient {
        protected final PageFragment fragment;

        WebViewClientBase(PageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Nothing runs when the fragment is not usable. endTime is stamped before
            // showContentIfReady and updateWebControls run.
            if (LayoutUtils.isSupportFragmentUsable(this.fragment)) {
                this.fragment.onWebPageFinished();
                this.fragment.getWebState().endTime = System.currentTimeMillis();
                this.fragment.showContentIfReady();
                this.fragment.updateWebControls();
            }
        }
    }
}
