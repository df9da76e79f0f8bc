/*
 * Builds a share panel for one Brick as a RecyclerView, with personal invites (Twitter suggestions
 * from the API plus device contacts) first and then the external apps that accept the brick's
 * share intent. Construction loads contacts and starts the suggestions request, while setContent
 * supplies the activity and brick. Both setContent and the suggestions callback call
 * refreshAdapter, which builds a SharePanelAdapter only once brick and activity are set. The list
 * can therefore appear first without suggestions and be rebuilt when they arrive. Pending requests
 * are cancelled when the view leaves the window.
 */
package video.lumi.slidingpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.contacts.Contact;
import video.lumi.api.contacts.ContactManager;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Reaction;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.sharing.ShareApps;
import video.lumi.sharing.Sharing;
import video.lumi.view.viewholder.AppsListViewHolder;
import video.lumi.view.viewholder.HeaderViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.RecyclingViewHolder.ListItem;
import video.lumi.view.viewholder.SharesListViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class ShareRecyclerView extends RecyclerView {

  /**
   * Brick being shared; while it is null refreshAdapter clears the adapter instead of building
   * items.
   */
  private Brick brick;
  private Activity mActivity;

  /**
   * Starts empty so addInviteItems can iterate it before, or without, a successful suggestions
   * response; replaced by the filtered result on success.
   */
  private UserSuggestions<UserSuggestions.TwitterInviteSuggestion> inviteSuggestions =
      new UserSuggestions<>();
  /**
   * API client created with this view as owner, so onDetachedFromWindow can cancel its pending
   * requests.
   */
  private LumiApi api;

  /**
   * Device contacts loaded once at construction; addInviteItems takes entries from the front of
   * this list.
   */
  private List<Contact> contacts;

  public ShareRecyclerView(Context context) {
    super(context);
    init();
  }

  public ShareRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ShareRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Shared by every constructor: loads contacts synchronously, then fires the suggestions request
   * whose callbacks route back into this view.
   */
  private void init() {
    Context context = getContext();
    api = LumiApplication.getApplicationInstance().createApiWithOwner(context, this);
    contacts = new ContactManager(context).getContacts(300);
    api.getContactSuggestions(this::onSuggestionsLoaded, this::onSuggestionsError);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    api.cancelRequests();
  }

  private void onSuggestionsLoaded(UserSuggestionsRequest.Result response) {
    // Keeps only Twitter-sourced suggestions, passing 100 to filterBySource, then rebuilds the
    // list so they show up.
    inviteSuggestions =
        response.inviteSuggestions.filterBySource(User.Source.SUGGESTION_TWITTER,
            100);
    refreshAdapter();
  }

  private void onSuggestionsError(VolleyError error) {
    // On failure the suggestions keep their previous value, so the panel still shows contacts and
    // apps.
    Log.w("ShareRecyclerView", "Cannot fetch user invite suggestions.", error);
  }

  /**
   * Nothing is shown until this is called; calling it again rebuilds the list for the new brick.
   */
  public void setContent(Activity activity, Brick brick) {
    mActivity = activity;
    this.brick = brick;
    refreshAdapter();
  }

  private void refreshAdapter() {
    if (brick != null && mActivity != null) {
      List<ListItem> items = new ArrayList<>();
      // Twitter users who already reacted to the brick are left out of the invite suggestions.
      Set<String> existingUserIds = getExistingTwitterIds(brick.getReactions());
      addInviteItems(items, existingUserIds);
      addShareAppItems(brick, items);
      setAdapter(new SharePanelAdapter(mActivity, items, brick));
    } else {
      setAdapter(null);
    }
  }

  /**
   * Collects external ids of reactions by external Twitter users; a null or empty list yields an
   * empty immutable set, so later contains() checks still work.
   */
  private Set<String> getExistingTwitterIds(List<Reaction> reactions) {
    final Set<String> existingUserIds;
    if (reactions == null || reactions.isEmpty()) {
      existingUserIds = Collections.emptySet();
    } else {
      existingUserIds = new HashSet<>();
      for (Reaction reaction : reactions) {
        if (reaction.user.source == User.Source.REACTION_EXTERNAL_TWITTER) {
          existingUserIds.add(reaction.user.externalId);
        }
      }
    }
    return existingUserIds;
  }

  private void addInviteItems(List<ListItem> listItems, Set<String> existingUserIds) {
    List<UserSuggestions.TwitterInviteSuggestion> validInviteSuggestions =
        new ArrayList<>();
    for (UserSuggestions.TwitterInviteSuggestion inviteSuggestion : inviteSuggestions) {
      if (!existingUserIds.contains(inviteSuggestion.externalId)) {
        validInviteSuggestions.add(inviteSuggestion);
      }
    }
    final int suggestionsSize = validInviteSuggestions.size();
    final int contactsSize = contacts.size();
    // Suggestions get at least 50 of the 100 slots, contacts fill up the rest.
    final int maxInvitesNumber = 100;
    // Worked example: 30 contacts and 80 valid suggestions give a suggestion cap of max(70, 50) =
    // 70, so 70 suggestions and the remaining 30 contacts; 300 contacts and 20 suggestions give a
    // cap of max(-200, 50) = 50, so 20 suggestions and 80 contacts.
    final int invitesMaxSuggestions = Math.max(maxInvitesNumber - contactsSize, 50);
    final int invitedSuggestionsAmount = Math.min(suggestionsSize, invitesMaxSuggestions);
    final int invitedContactsAmount =
        Math.min(contactsSize, maxInvitesNumber - invitedSuggestionsAmount);
    final List<UserSuggestions.TwitterInviteSuggestion> limitedInviteSuggestions =
        new ArrayList<>(invitedSuggestionsAmount);
    // Suggestions and contacts are taken in their existing order, so the limits cut entries from
    // the end.
    for (int i = 0; i < invitedSuggestionsAmount; i++) {
      limitedInviteSuggestions.add(validInviteSuggestions.get(i));
    }
    final List<Contact> limitedContacts = new ArrayList<>(invitedContactsAmount);
    for (int i = 0; i < invitedContactsAmount; i++) {
      limitedContacts.add(contacts.get(i));
    }
    // The invite header and list are added only when at least one suggestion or contact survives
    // the limits.
    if (!limitedInviteSuggestions.isEmpty() || !limitedContacts.isEmpty()) {
      // View types 1 (colored header) and 2 (shares list), see SharePanelAdapter.
      listItems.add(new ListItem(1,
          getContext().getString(R.string.personal_invite_list)));
      SharesListViewHolder.Shares data =
          new SharesListViewHolder.Shares(limitedInviteSuggestions, limitedContacts);
      listItems.add(new ListItem(2, data));
    }
  }

  /**
   * Finds activities that accept the brick's share intent and orders them with the ShareApps
   * priority comparator. It then appends a header and one item holding every app; with no apps the
   * section is omitted.
   */
  private void addShareAppItems(Brick brick, List<ListItem> items) {
    PackageManager packageManager = getContext().getPackageManager();
    Intent shareActivityIntent = Sharing.buildBrickShareIntent(getContext(), brick);
    List<ResolveInfo> allApps =
        ShareApps.queryExportedActivities(getContext(), shareActivityIntent);
    Collections.sort(allApps, ShareApps.priorityComparator(packageManager));

    if (!allApps.isEmpty()) {
      // View types 0 (header) and 3 (apps list), see SharePanelAdapter.
      items.add(new ListItem(0,
          getContext().getString(R.string.personal_external_channels)));
      items.add(new ListItem(3, allApps));
    }
  }

  /**
   * Maps each ListItem view type to a holder; the numbers in createHolder must match those used
   * when ShareRecyclerView builds the items.
   */
  private static class SharePanelAdapter extends SimpleRecyclingAdapter {

    private final Activity activity;
    private final Brick brick;

    SharePanelAdapter(Activity activity, List<ListItem> listItems, Brick brick) {
      super(listItems);
      this.activity = activity;
      this.brick = brick;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    /**
     * Type 1 uses the same header holder as type 0 but a colored view; any type outside 0 to 3
     * throws.
     */
    public RecyclingViewHolder createHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      final RecyclingViewHolder holder;
      View view;
      switch (viewType) {
        case 0:
          view = HeaderViewHolder.createView(inflater, parent);
          holder = new HeaderViewHolder(view, activity);
          break;
        case 1:
          view = HeaderViewHolder.createColoredView(inflater, parent,
              parent.getResources().getColor(2131624110));
          holder = new HeaderViewHolder(view, activity);
          break;
        case 2:
          view = SharesListViewHolder.createView(inflater, parent);
          holder = new SharesListViewHolder(view, activity, brick);
          break;
        case 3:
          view = AppsListViewHolder.createView(inflater, parent);
          holder = new AppsListViewHolder(view, activity, brick, Analytics.Category.Social,
              Analytics.Action.ShareInvoked);
          break;
        default:
          throw new RuntimeException("Invalid view type.");
      }

      return holder;
    }
  }
}
