/*
 * Describes one entry of the swipe stack: an int type, the timeline it belongs to and an optional
 * Parcelable payload, which is a Brick for BRICK items or a Bundle for LAZY_BRICK items. It is
 * Parcelable, writing the type, the timeline ordinal and the payload in that order and reading
 * them back through CREATOR and readPayload. A lazy item's brick arrives later through
 * setLoadedValue, which notifies Observable observers, and getBrick reads whichever source applies
 * to the type. createFragment turns the item into the page fragment for its type and hands that
 * fragment the host's callback.
 */
package video.lumi.swipe;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Observable;

import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.swipe.popup.CongratulationsFragment;
import video.lumi.swipe.popup.ConnectFacebookOrTwitterFragment;
import video.lumi.swipe.popup.FollowFriendsCongratulationsFragment;
import video.lumi.swipe.popup.FollowFriendsInterstitialFragment;
import video.lumi.swipe.popup.InviteFriendsCongratulationsFragment;
import video.lumi.swipe.popup.InviteFriendsInterstitialFragment;
import video.lumi.swipe.popup.NoProblemFragment;
import video.lumi.swipe.popup.ShareAppFragment;
import video.lumi.swipe.popup.ShareProfileFragment;
import video.lumi.swipe.popup.TutorialLikeSkipFragment;

public final class SwipeableItem extends Observable implements Parcelable {

  /**
   * Source-only marker for the int type constants below; it is not kept at run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface SwipeableType {
  }

  /**
   * Type values are written into parcels and switched on in readPayload and buildFragment, so each
   * must stay distinct and be handled in both switches.
   */
  public static final int BRICK = 0;
  public static final int LAZY_BRICK = 1;
  public static final int EMPTY = 2;
  public static final int CONNECT_FACEBOOK = 3;
  public static final int FOLLOW_FRIENDS_INTERSTITIAL = 4;
  public static final int INVITE_FRIENDS_INTERSTITIAL = 5;
  public static final int CONGRATULATIONS = 6;
  public static final int EXIT_NO_PROBLEM = 7;
  public static final int FOLLOW_FRIENDS_CONGRATULATIONS = 8;
  public static final int INVITE_FRIENDS_CONGRATULATIONS = 9;
  public static final int SUGGEST_SHARE_DEVICE_PROFILE = 10;
  public static final int SUGGEST_SHARE_APP = 11;
  public static final int TUTORIAL_LIKE = 12;
  public static final int TUTORIAL_SKIP = 13;
  public static final Creator<SwipeableItem> CREATOR = new Creator<SwipeableItem>() {
    public SwipeableItem createFromParcel(Parcel data) {
      @SwipeableType int type = data.readInt();
      // The timeline is stored as its enum ordinal, so reordering TimelineType changes which value
      // is restored.
      TimelineType timelineType = TimelineType.values()[data.readInt()];
      // Read after the two ints, matching the order used by writeToParcel.
      Parcelable content = readPayload(type, data);
      return new SwipeableItem(type, timelineType, content);
    }

    public SwipeableItem[] newArray(int size) {
      return new SwipeableItem[size];
    }
  };

  @SwipeableType
  public final int type;
  public final Parcelable payload;
  /**
   * Set only through setLoadedValue and never parcelled, so an item restored from a parcel starts
   * without it.
   */
  private Object loadedValue;
  public final TimelineType timelineType;

  public SwipeableItem(@SwipeableType int type, TimelineType timelineType) {
    this(type, timelineType, null);
  }

  public SwipeableItem(@SwipeableType int type, TimelineType timelineType, Parcelable payload) {
    this.type = type;
    this.payload = payload;
    this.timelineType = timelineType;
  }

  @Override
  public String toString() {
    return "<SwipeableItem type=" + type + " value=" + (payload != null ? payload.toString() : "null") + ">";
  }

  public static Brick getBrick(SwipeableItem item) {

    Brick brick;
    switch (item.type) {
      case SwipeableItem.BRICK:
        // A BRICK item carries its Brick directly; a LAZY_BRICK yields null until setLoadedValue
        // has stored a value, and that value is cast to Brick.
        brick = (Brick) item.payload;
        break;
      case SwipeableItem.LAZY_BRICK:
        brick = (Brick) item.getLoadedValue();
        break;
      default:
        brick = null;
    }
    return brick;
  }

  /**
   * Replaces the loaded value and notifies the observers.
   */
  public void setLoadedValue(Object value) {
    this.loadedValue = value;
    // Observable sends nothing unless it has first been marked as changed, so setChanged must come
    // before notifyObservers.
    setChanged();
    notifyObservers();
  }

  /**
   * See setLoadedValue.
   */
  public Object getLoadedValue() {
    return loadedValue;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.type);
    dest.writeInt(timelineType.ordinal());
    // No flag records whether a payload was written, and readPayload reads one only for BRICK and
    // LAZY_BRICK, so those types need a non-null payload and all other types none.
    if (payload != null)
      payload.writeToParcel(dest, flags);
  }

  static Parcelable readPayload(@SwipeableType int type, Parcel data) {
    Parcelable payload;
    switch (type) {
      case BRICK:
        payload = (Brick) Brick.CREATOR.createFromParcel(data);
        break;
      case LAZY_BRICK:
        payload = Bundle.CREATOR.createFromParcel(data);
        break;
      case EMPTY:
      case CONGRATULATIONS:
      case CONNECT_FACEBOOK:
      case INVITE_FRIENDS_INTERSTITIAL:
      case FOLLOW_FRIENDS_INTERSTITIAL:
      case INVITE_FRIENDS_CONGRATULATIONS:
      case FOLLOW_FRIENDS_CONGRATULATIONS:
      case SUGGEST_SHARE_DEVICE_PROFILE:
      case SUGGEST_SHARE_APP:
      case TUTORIAL_LIKE:
      case TUTORIAL_SKIP:
      case EXIT_NO_PROBLEM:
        payload = null;
        break;
      default:
        // An unknown type stops unparcelling with an AssertionError.
        throw new AssertionError("Invalid item type.");
    }
    return payload;
  }

  public SwipeableFragment createFragment(SwipeableFragment.SwipeableFragmentAdapter callback) {
    SwipeableFragment fragment = buildFragment();
    // The callback is set after construction; without it, SwipeableFragment uses its logging
    // fallback.
    fragment.setSwipeableFragmentAdapter(callback);
    return fragment;
  }

  private SwipeableFragment buildFragment() {
    SwipeableFragment fragment;
    switch (type) {
      case BRICK: {
        Brick brick = (Brick) payload;
        if (brick == null)
          throw new AssertionError("Brick shouldn't have been null.");
        // Every timeline except Site opens the page in single-brick mode.
        boolean singleBrickMode = timelineType != TimelineType.Site;
        fragment = PageFragment.newInstance(brick, false, singleBrickMode);
        break;
      }
      case LAZY_BRICK: {
        Bundle bundle = (Bundle) payload;
        if (bundle == null)
          throw new AssertionError("Bundle shouldn't have been null.");
        // A lazy item's Bundle must hold the short hash under this key, or building its fragment
        // fails.
        String hash = bundle.getString("shortDiscoverHash");
        if (hash == null)
          throw new AssertionError("A lazy brick should have a short hash key.");
        fragment = PageFragment.newLazyInstance(hash);
        break;
      }
      case EMPTY:
        fragment = EmptyTimelineFragment.newInstance(timelineType);
        break;
      case CONNECT_FACEBOOK:
        fragment = ConnectFacebookOrTwitterFragment.newInstance(timelineType);
        break;
      case FOLLOW_FRIENDS_INTERSTITIAL:
        fragment = FollowFriendsInterstitialFragment.newInstance(timelineType);
        break;
      case INVITE_FRIENDS_INTERSTITIAL:
        fragment = InviteFriendsInterstitialFragment.newInstance(timelineType);
        break;
      case CONGRATULATIONS:
        fragment = CongratulationsFragment.newInstance(timelineType);
        break;
      case EXIT_NO_PROBLEM:
        fragment = NoProblemFragment.newInstance();
        break;
      case FOLLOW_FRIENDS_CONGRATULATIONS:
        fragment = FollowFriendsCongratulationsFragment.newInstance();
        break;
      case INVITE_FRIENDS_CONGRATULATIONS:
        fragment = InviteFriendsCongratulationsFragment.newInstance();
        break;
      case SUGGEST_SHARE_DEVICE_PROFILE:
        fragment = ShareProfileFragment.newInstance();
        break;
      case SUGGEST_SHARE_APP:
        fragment = ShareAppFragment.newInstance();
        break;
      case TUTORIAL_LIKE:
        // TUTORIAL_LIKE passes true and TUTORIAL_SKIP passes false to the same fragment factory.
        fragment = TutorialLikeSkipFragment.newInstance(true);
        break;
      case TUTORIAL_SKIP:
        fragment = TutorialLikeSkipFragment.newInstance(false);
        break;
      default:
        throw new AssertionError("Invalid item type.");
    }
    return fragment;
  }

  public boolean isPopupItem() {
    // Every type other than BRICK, LAZY_BRICK and EMPTY counts as a popup, which among the defined
    // constants means values 3 to 13.
    return type != BRICK && type != LAZY_BRICK && type != EMPTY;
  }
}
