/*
 * Hosts a sliding panel with three tabs for one brick. The likes list and the comments list share
 * one RecyclerView by swapping adapters, and the share list is built into its own container.
 * onCreateView wires the views, shows the likes tab and starts both loads at once, so the
 * callbacks fill each adapter whether or not its tab is visible. Posting a comment disables Send;
 * on success it clears the cached comment list, reloads it so only newer comments are appended,
 * and refetches the brick's reactions for the brick's observers. Panel states flow from
 * PanelStateListener into setPanelState, which removes the fragment once the panel is collapsed or
 * hidden.
 */
package video.lumi.slidingpanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Comment;
import video.lumi.api.data.Topic;
import video.lumi.api.data.User;
import video.lumi.api.requests.ReactionsRequest;
import video.lumi.api.requests.UsersRequest;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.view.viewholder.CommentPanelViewHolder;
import video.lumi.view.viewholder.LikesPanelViewHolder;
import video.lumi.view.viewholder.NoResultsViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

/**
 * Panel that slides up over the reader with the likes and the comments of one brick. The host adds
 * it from newInstance(brick) into a full-size container; it opens on the likes. A tab switches to
 * the comments, where the user can post and, from a row's menu, delete their own comments, and
 * another to the share list (ShareRecyclerView). Once the panel is slid away or closed, the
 * fragment removes itself.
 */
public class SlidingUpPanelFragment extends Fragment {

    private static final String TAG = "SlidingUpPanelFragment";
    /**
     * Bundle key under which newInstance stores the brick and onCreateView reads it back.
     */
    private static final String ARG_BRICK = "brick";

    /**
     * Read from the arguments in onCreateView; every request, the comment rows and the share view
     * work from this object.
     */
    private Brick brick;
    /**
     * Created per fragment with this fragment as owner; every load and post below goes through it,
     * and onDestroy cancels them in one call.
     */
    private LumiApi api;
    private SlidingUpPanelLayout panelLayout;
    private RecyclerView listView;
    private TextView likesTab;
    private TextView commentsTab;
    private TextView shareTab;
    private ViewGroup shareContainer;
    private ShareRecyclerView shareView;
    private View commentBar;
    private EditText commentInput;
    private View sendButton;
    /**
     * Both adapters live as long as the fragment, so data loaded while another tab is showing is
     * kept when the user switches.
     */
    private CommentPanelAdapter commentAdapter;
    private LikePanelAdapter likeAdapter;
    /**
     * Mirrors the last state reported by the layout. It starts as EXPANDED to match the layout
     * attribute, so onBackPressed can close the panel before any callback has arrived.
     */
    private SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.EXPANDED;
    /**
     * Last slide offset, 1 meaning fully open; onPanelSlide compares each new offset with it to
     * tell a downward drag from an upward one.
     */
    private float panelOffset = 1f;

    /**
     * The brick travels as a Parcelable argument, so a fragment recreated by the framework gets
     * the same brick back.
     */
    public static SlidingUpPanelFragment newInstance(Brick brick) {
        SlidingUpPanelFragment fragment = new SlidingUpPanelFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_BRICK, brick);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_up_panel, container, false);

        brick = getArguments().getParcelable(ARG_BRICK);
        api = LumiApplication.getApplicationInstance().createApiWithOwner(getActivity(), this);

        // The panel starts expanded (layout attribute); every state change comes back through
        // setPanelState.
        panelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.fragment_sliding_up_panel_layout);
        panelLayout.setPanelSlideListener(new PanelStateListener(this));
        // Tapping the dimmed area outside the panel hides it, and the hidden state then removes
        // the fragment through setPanelState.
        view.findViewById(R.id.fragment_sliding_up_panel_shade).setOnClickListener(this::onShadeClick);

        listView = (RecyclerView) view.findViewById(R.id.fragment_sliding_up_panel_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        likesTab = (TextView) view.findViewById(R.id.fragment_sliding_up_panel_likes_tab);
        likesTab.setOnClickListener(v -> showLikes());
        commentsTab = (TextView) view.findViewById(R.id.fragment_sliding_up_panel_comments_tab);
        commentsTab.setOnClickListener(v -> showComments());
        shareTab = (TextView) view.findViewById(R.id.fragment_sliding_up_panel_share_tab);
        shareTab.setOnClickListener(v -> showShare());
        shareContainer = (ViewGroup) view.findViewById(R.id.fragment_sliding_up_panel_share_container);

        commentBar = view.findViewById(R.id.fragment_sliding_up_panel_comment_bar);
        commentInput = (EditText) view.findViewById(R.id.fragment_sliding_up_panel_comment_input);
        sendButton = view.findViewById(R.id.fragment_sliding_up_panel_send);
        sendButton.setOnClickListener(this::onSendClick);

        // Both APIs belong to this fragment. The comment rows offer Delete only on comments whose
        // author is the signed-in user, whose id goes in here.
        commentAdapter = new CommentPanelAdapter(this, getActivity(), api, api);
        commentAdapter.setCurrentUserId(ProfilePreferences.getInstance(getActivity()).getId());
        commentAdapter.setBrick(brick);

        List<RecyclingViewHolder.ListItem> likeItems = new ArrayList<>();
        // The likes list starts with one type-1 loading row, which onLikesLoaded or onLikesError
        // replaces as a whole.
        likeItems.add(new RecyclingViewHolder.ListItem(1, getString(R.string.loading)));
        likeAdapter = new LikePanelAdapter(getActivity(), likeItems);

        // Showing the likes tab first also makes listView the panel's scrollable view before
        // anything has loaded.
        showLikes();
        // Both lists load now rather than on the first tab switch, so the comments are usually
        // ready when their tab opens.
        loadLikes();
        loadComments();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every load and post here goes through api, so this one call ends all of them when the
        // fragment is destroyed.
        api.cancelRequests();
    }

    /**
     * Closes the panel if it is open. Returns whether Back was used for that.
     */
    public boolean onBackPressed() {
        // Collapsed or hidden already means the panel is closed and setPanelState has removed the
        // fragment, so Back is left to the host.
        if (panelState == SlidingUpPanelLayout.PanelState.HIDDEN || panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            return false;
        }
        // The fragment is not removed here; that happens once the layout reports the hidden state
        // back through setPanelState.
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        return true;
    }

    final void onShadeClick(View v) {
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Called with every state the panel settles in. The panel has no visible collapsed height, so
     * collapsed counts as closed as well as hidden: the fragment then removes itself.
     */
    void setPanelState(SlidingUpPanelLayout.PanelState state) {
        panelState = state;
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED || state == SlidingUpPanelLayout.PanelState.HIDDEN) {
            // The keyboard is dismissed before the removal below.
            hideKeyboard();
            // The removal is skipped when the fragment is no longer usable;
            // commitAllowingStateLoss lets it run even after the host has saved its state.
            if (LayoutUtils.isFragmentUsable(this)) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Dragging the panel down takes the keyboard away with it.
     */
    void onPanelSlide(float slideOffset) {
        // The offset falls as the panel moves down, for example from 1.0 to 0.8, which hides the
        // keyboard; a rising offset leaves the keyboard up.
        if (slideOffset < panelOffset) {
            hideKeyboard();
        }
        // Stored so that the next slide event is compared with this one.
        panelOffset = slideOffset;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    private void showLikes() {
        listView.setAdapter(likeAdapter);
        showPage(likesTab, false);
    }

    private void showComments() {
        listView.setAdapter(commentAdapter);
        showPage(commentsTab, false);
        // showPage hides the comment bar for every tab, so the bar is made visible only after that
        // call.
        commentBar.setVisibility(View.VISIBLE);
    }

    /**
     * The share list reads the device contacts and asks for suggestions, so it is only built the
     * first time its tab is opened.
     */
    private void showShare() {
        // Built only once; later openings just switch visibility, so the share list keeps its
        // scroll position and loaded content.
        if (shareView == null) {
            shareView = new ShareRecyclerView(getActivity());
            shareView.setLayoutManager(new LinearLayoutManager(getActivity()));
            shareView.setContent(getActivity(), brick);
            shareContainer.addView(shareView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showPage(shareTab, true);
    }

    private void showPage(TextView selectedTab, boolean share) {
        // The selected tab gets full opacity and the other two half. For example, on Comments the
        // alphas are likes 0.5, comments 1 and share 0.5.
        for (TextView tab : new TextView[]{likesTab, commentsTab, shareTab}) {
            tab.setSelected(tab == selectedTab);
            tab.setAlpha(tab == selectedTab ? 1f : 0.5f);
        }
        // Likes and comments share listView while share uses its own container, so exactly one of
        // the two is visible.
        listView.setVisibility(share ? View.GONE : View.VISIBLE);
        shareContainer.setVisibility(share ? View.VISIBLE : View.GONE);
        // Always hidden here; showComments turns it back on after this call.
        commentBar.setVisibility(View.GONE);
        // Dragging the shown list scrolls it until it reaches its top, then moves the panel.
        panelLayout.setScrollableView(share ? shareView : listView);
    }

    private void loadLikes() {
        // The loading row stays until one of the two callbacks replaces it.
        api.getPageLikes(brick.getId(), this::onLikesLoaded, this::onLikesError);
    }

    /**
     * Each liker is shown with the topics of this brick.
     */
    final void onLikesLoaded(UsersRequest.UsersResult result) {
        // A brick without topics gives every row an empty list rather than null.
        List<Topic> topics = brick.getTopics() != null ? brick.getTopics() : Collections.<Topic>emptyList();
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>();
        for (User user : result.users) {
            // View type 0 makes LikePanelAdapter build a LikesPanelViewHolder for the row.
            items.add(new RecyclingViewHolder.ListItem(0, new UserTopicContainer(this, user, topics)));
        }
        // No likers gives one type-1 row with the empty text instead of a blank list.
        if (items.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(1, getString(R.string.empty)));
        }
        likeAdapter.setItems(items);
    }

    final void onLikesError(VolleyError error) {
        Log.w(TAG, "Couldn't load the likes.", error);
        // Whatever was shown is replaced by the error row, including likes from an earlier load.
        likeAdapter.setItems(Collections.singletonList(new RecyclingViewHolder.ListItem(1, getString(R.string.loading_error))));
    }

    /**
     * Comments arrive oldest first. Only those newer than the last one shown are added, so a
     * reload after posting appends the new comment.
     */
    private void loadComments() {
        api.getComments(brick.getId(), this::onCommentsLoaded, this::onCommentsError);
    }

    final void onCommentsLoaded(List<Comment> comments) {
        // Date(0) while only the placeholder is shown, so on the first load every comment counts
        // as newer and is taken.
        Date lastCommentDate = commentAdapter.getLastCommentDate();
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>();
        for (Comment comment : comments) {
            // Strictly after, so a comment with the same time as the last shown one is skipped.
            // For example, with the last shown comment at time 500 and the server returning 400,
            // 500 and 600, only 600 is added.
            if (comment.date.after(lastCommentDate)) {
                items.add(new RecyclingViewHolder.ListItem(0, comment));
            }
        }
        // Replaces the loading row if it is still shown, otherwise appends; an empty list changes
        // no rows but still marks the adapter as loaded.
        commentAdapter.updateComments(items);
        // After an empty first load only the loading row remains, so it is turned into the empty
        // message here.
        if (commentAdapter.isShowingNoResults()) {
            commentAdapter.showEmpty();
        }
    }

    final void onCommentsError(VolleyError error) {
        Log.w(TAG, "Couldn't load the comments.", error);
        // An error after comments were shown keeps them; an error before any load turns the
        // loading row into the empty message.
        if (!commentAdapter.isDataLoaded()) {
            commentAdapter.showEmpty();
        }
        Toast.makeText(getActivity(), R.string.loading_error, Toast.LENGTH_SHORT).show();
    }

    final void onSendClick(View v) {
        // Input made only of whitespace counts as empty and sends nothing.
        String text = commentInput.getText().toString().trim();
        if (!text.isEmpty()) {
            // One post at a time: the button comes back when the server has answered.
            sendButton.setEnabled(false);
            // The success callback ignores the response; the new comment arrives through the
            // reload in onCommentPosted.
            api.postComment(brick.getId(), text, result -> onCommentPosted(), this::onCommentPostError);
        }
    }

    final void onCommentPosted() {
        sendButton.setEnabled(true);
        commentInput.setText("");
        hideKeyboard();
        // The comments are cached for a second; the reload must reach the server to get the new one.
        VolleyCacheUtils.invalidateCache(Request.Method.GET, LumiApi.buildUrl("/1/page/" + brick.getId() + "/comments"));
        loadComments();
        // The post changes the brick's comment count, so its reactions are fetched again for its
        // observers.
        refreshReactions(brick);
    }

    final void onCommentPostError(VolleyError error) {
        Log.w(TAG, "Couldn't post the comment.", error);
        sendButton.setEnabled(true);
        Toast.makeText(getActivity(), R.string.fragment_sliding_up_panel_post_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * A comment row deleted its comment: the brick's counts are fetched again.
     */
    public void onCommentDeleted(Brick brick) {
        refreshReactions(brick);
    }

    /**
     * Reloads the brick's counts and reactions, and tells the brick's observers (the page showing
     * it) about the change.
     */
    private void refreshReactions(Brick brick) {
        // Failures are only logged, and the counts already shown stay as they were.
        api.getReactions(brick, data -> onReactionsLoaded(brick, data), error -> Log.w(TAG, "Couldn't reload the reactions.", error));
    }

    static void onReactionsLoaded(Brick brick, ReactionsRequest.ReactionsData data) {
        // The counts are updated first, so the observers notified next read the new values.
        brick.updateFromReactions(data);
        brick.notifyObservers();
    }

/**
 * Row view type 0 is a comment and type 1 is a single message row (loading or empty).
 * isShowingNoResults and updateComments rely on this split.
 */
static class CommentPanelAdapter extends SimpleRecyclingAdapter {
    /**
     * Given to every comment row holder and used for the placeholder strings.
     */
    final SlidingUpPanelFragment fragment;
    private final Activity activity;
    /**
     * The fragment passes the same api for both the avatar and the comment requests.
     */
    private final LumiApi avatarApi;
    private final LumiApi commentApi;
    /**
     * False until the first updateComments call; resetToPlaceholder clears it again.
     */
    private boolean dataLoaded;
    private Brick brick;
    /**
     * -1 until the signed-in user's id is set.
     */
    private int currentUserId = -1;

    CommentPanelAdapter(SlidingUpPanelFragment fragment, Activity activity, LumiApi avatarApi, LumiApi commentApi) {
        // Starts with the loading row, so the list is never blank before setBrick or the first
        // load.
        super(Collections.singletonList(new RecyclingViewHolder.ListItem(1, fragment.getString(R.string.loading))));
        this.fragment = fragment;
        this.activity = activity;
        this.avatarApi = avatarApi;
        this.commentApi = commentApi;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    /**
     * Comment holders capture brick and currentUserId when created, so later setBrick or
     * setCurrentUserId calls do not reach holders already built. Unknown view types throw.
     */
    public RecyclingViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new CommentPanelViewHolder(
                        CommentPanelViewHolder.createView(inflater, parent),
                        activity, avatarApi, commentApi, fragment,
                        brick, currentUserId);
            case 1:
                return new NoResultsViewHolder(NoResultsViewHolder.inflate(inflater, parent), activity);
            default:
                throw new RuntimeException("Invalid view type");
        }
    }

    void setCurrentUserId(int userId) {
        currentUserId = userId;
    }

    void setBrick(Brick brick) {
        this.brick = brick;
        // A new brick drops the previous brick's comments and shows the loading row again.
        resetToPlaceholder();
    }

    boolean isShowingNoResults() {
        // True for an empty list or a lone type-1 message row.
        return items.isEmpty() ||
                items.size() == 1 && getItemViewType(0) == 1;
    }

    void updateComments(List<RecyclingViewHolder.ListItem> listItems) {
        // Set even when listItems is empty, so an empty page still counts as loaded.
        dataLoaded = true;
        // With nothing to add, the rows stay as they are, placeholder included.
        if (!listItems.isEmpty()) {
            // Replace the placeholder row, otherwise append to the loaded comments
            if (isShowingNoResults()) {
                setItems(listItems);
            } else {
                addItems(listItems);
            }
        }
    }

    boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Falls back to epoch time (Date(0)) when there are no comments or the last value is null.
     * Otherwise the last row's value must be a Comment or the cast fails.
     */
    Date getLastCommentDate() {
        // Covers both the loading row and the empty row, neither of which holds a Comment.
        if (isShowingNoResults()) {
            return new Date(0);
        }
        Comment comment = (Comment) items.get(items.size() - 1).value;
        return comment == null ? new Date(0) : comment.date;
    }

    private void resetToPlaceholder() {
        setItems(Collections.singletonList(new RecyclingViewHolder.ListItem(1, fragment.getString(R.string.loading))));
        // Cleared after the placeholder is set, so a new brick starts unloaded.
        dataLoaded = false;
    }

    /**
     * Leaves dataLoaded unchanged.
     */
    void showEmpty() {
        // Used after a load that returned no comments, or after an error before any load; it drops
        // whatever rows were shown.
        setItems(Collections.singletonList(new RecyclingViewHolder.ListItem(1, fragment.getString(R.string.empty))));
    }
}

/**
 * Uses the same view types as the comment adapter: 0 is a like row and 1 is a message row.
 */
static class LikePanelAdapter extends SimpleRecyclingAdapter {
    /**
     * Handed to every row holder this adapter builds.
     */
    private final Activity activity;

    /**
     * Rows are shown exactly as the caller supplies them.
     */
    public LikePanelAdapter(Activity activity, List<RecyclingViewHolder.ListItem> items) {
        // The list passed from onCreateView starts with one type-1 loading row.
        super(items);
        this.activity = activity;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public RecyclingViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                // Every like row gets the fixed tag "follow likes".
                return new LikesPanelViewHolder(
                        LikesPanelViewHolder.createView(inflater, parent),
                        activity,
                        "follow likes");
            case 1:
                return new NoResultsViewHolder(NoResultsViewHolder.inflate(inflater, parent), activity);
            // Any view type other than 0 or 1 fails fast.
            default:
                throw new RuntimeException("Invalid view type");
        }
    }
}

/**
 * Every callback except the slide forwards one fixed state to the fragment.
 */
static class PanelStateListener implements SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Kept for the listener's lifetime, which matches panelLayout, a view of this fragment.
     */
    final SlidingUpPanelFragment fragment;

    PanelStateListener(SlidingUpPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        // The slide offset is passed through unchanged.
        fragment.onPanelSlide(slideOffset);
    }

    @Override
    public void onPanelCollapsed(View view) {
        // Both collapsed and hidden lead setPanelState to hide the keyboard and remove the
        // fragment.
        fragment.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPanelExpanded(View view) {
        // Expanded and anchored only record the state, so Back still closes the panel afterwards.
        fragment.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onPanelAnchored(View view) {
        fragment.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
    }

    @Override
    public void onPanelHidden(View view) {
        fragment.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }
}

/**
 * Pairs a user with topics. The list is stored as given and is taken raw by the constructor.
 */
public static class UserTopicContainer {
    final SlidingUpPanelFragment fragment;
    public final User user;
    public final List<Topic> topics;

    UserTopicContainer(SlidingUpPanelFragment fragment, User user, List topics) {
        this.fragment = fragment;
        this.user = user;
        this.topics = topics;
    }
}
}
