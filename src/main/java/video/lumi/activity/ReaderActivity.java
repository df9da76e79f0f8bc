/*
 * Shows one page of content in a PageFragment, built either from a Brick passed in the intent or
 * from a short discover hash. onCreate reads the extras, reports notification opens, sets up the
 * toolbar menu, and then either adds a new fragment or picks up the restored one. Once content
 * arrives, onBrickLoaded binds the share and like buttons. Time between onResume and onPause is
 * reported as read time for the current brick, and the fragment shows or hides the toolbar's save
 * toggle through runAction.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.pageaction.DismissSyncDb;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.sharing.Sharing;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.PageFragment;
import video.lumi.swipe.SwipeableFragment;
import video.lumi.swipe.SwipeableItem;
import video.lumi.timeline.LikeSkip;
import video.lumi.usage.PageReadEvent;
import video.lumi.utils.TwitterUtils;
import video.lumi.utils.Views;

public class ReaderActivity extends LumiActivity
	implements ActionAdapter, PageFragment.BrickLoadedListener, SwipeableFragment.SwipeableFragmentAdapter {

	/**
	 * Intent extra keys shared by the static start and createIntent helpers and by onCreate;
	 * renaming one side without the other silently drops the value.
	 */
	private static final String BRICK_EXTRA = "brick";
	private static final String SHORT_DISCOVER_HASH_EXTRA = "shortDiscoverHash";
	private static final String TIMELINE_FROM_EXTRA = "timelineFrom";
	private static final String TIMELINE_POSITION_EXTRA = "timelinePosition";
	private static final String FROM_NOTIFICATION_TYPE_EXTRA = "fromNotificationType";
	private static final String NOTIFICATION_VALUE_EXTRA = "notificationValue";

	/**
	 * By the end of onCreate this is either a new fragment or the one the fragment manager
	 * restored; every later lifecycle method assumes it is non-null.
	 */
	private PageFragment pageFragment;
	private TimelineType timelineFrom;
	private int timelinePosition;
	/**
	 * Wall-clock time of the latest onResume; onPause subtracts it, so each resume/pause stretch
	 * reports its own read time.
	 */
	private long resumedAtMillis;
	/**
	 * Set only when the notification type extra is present; onBackPressed then starts the parent
	 * activity before finishing.
	 */
	private boolean openedFromNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reader);
		setTitle("");

		Intent intent = getIntent();

		// Analytics
		String fromNotificationType = intent.getStringExtra(FROM_NOTIFICATION_TYPE_EXTRA);
		if (fromNotificationType != null) {
			// Falls back to 1 when the value extra is missing.
			long notificationId = intent.getLongExtra(NOTIFICATION_VALUE_EXTRA, 1L);
			// The same open event is sent to both the primary and the tertiary tracker.
			Tracker[] trackers = { LumiApplication.getApplicationInstance().getTracker(),
				LumiApplication.getApplicationInstance().getTertiaryTracker()
			};

			openedFromNotification = true;

			Analytics.event(trackers, Analytics.Category.Notifications, Analytics.Action.OpenNotification, fromNotificationType, notificationId)
				.send();
		}

		// Both extras are absent on discover launches, leaving timelineFrom null and the position
		// 0; both values go unchanged into PageReadEvent.
		timelineFrom = (TimelineType) intent.getSerializableExtra(TIMELINE_FROM_EXTRA);
		timelinePosition = intent.getIntExtra(TIMELINE_POSITION_EXTRA, 0);
		Brick brick = intent.getParcelableExtra(BRICK_EXTRA);

		Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));

		setupMenu(toolbar);

		// A fragment is built only on a fresh start; after recreation the fragment manager has
		// already restored one, and adding another would stack a second page in the container.
		if (savedInstanceState == null) {
			if (brick != null) {
				// brick passed in the intent
				pageFragment = PageFragment.newInstance(brick, true, true);
			}
			else {
				// only a discover hash was given
				String shortDiscoverHash = getIntent().getStringExtra(SHORT_DISCOVER_HASH_EXTRA);
				// A launch needs one of the two extras, and the brick wins when both are present.
				if (shortDiscoverHash == null) {
					throw new IllegalStateException("Neither a brick nor a discover hash has been specified.");
				}

				pageFragment = PageFragment.newInstanceForDiscoverHash(shortDiscoverHash);
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.reader_fragment_container, pageFragment);
			ft.commit();
		}
		else {
			// Assumes the restored fragment in the container is a PageFragment; any other type
			// makes this cast throw.
			pageFragment = (PageFragment) getSupportFragmentManager().findFragmentById(R.id.reader_fragment_container);
		}

		// Set on both paths, so a restored fragment also reports loads to this activity instance.
		pageFragment.setBrickLoadedListener(this);
		// The result is OK as soon as the screen is created, whatever the user then does.
		setResult(Activity.RESULT_OK);
	}

	final void onNavigateUp(View v) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedAtMillis = System.currentTimeMillis();
		pageFragment.setActionAdapter(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// For example, a resume at 10000 ms and a pause at 25000 ms report 15000 ms of reading.
		long readTimeMillis = System.currentTimeMillis() - resumedAtMillis;
		Brick readBrick = pageFragment.getCurrentBrick();
		// No read event is tracked while the fragment has no current brick.
		if (readBrick != null) {
			PageReadEvent readEvent = new PageReadEvent(readBrick.getId(), timelineFrom, timelinePosition, readTimeMillis);
			LumiApplication.getApplicationInstance().getRecsAnalytics().track(readEvent);
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment handles back first; the activity closes only when the fragment does not
		// consume it.
		if (!pageFragment.onBackPressed()) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// For notification opens the parent activity is started before finishing; otherwise
			// finishing returns to whatever launched this screen.
			if (upIntent != null && openedFromNotification) {
				startActivity(upIntent);
			}
			finish();
		}
	}

	/**
	 * These swipe-related callbacks from the implemented interfaces do nothing in the single-page
	 * reader.
	 */
	@Override
	public void fetchNewContent() {
	}

	@Override
	public void pushItemNext(SwipeableItem nextItem) {
	}

	@Override
	public void showLikesPanel() {
	}

	@Override
	public void dismissPage(boolean swipeRight) {
	}

	@Override
	public void runAction(Runnable action) {
		Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
		MenuItem toggleSavedItem = toolbar.getMenu().findItem(R.id.toggle_saved);
		// A null action hides the save toggle and clears its listener; a non-null one shows it and
		// runs the action on tap, reporting the click as handled.
		if (action == null) {
			toggleSavedItem.setVisible(false);
			toggleSavedItem.setOnMenuItemClickListener(null);
		}
		else {
			toggleSavedItem.setVisible(true);
			toggleSavedItem.setOnMenuItemClickListener(item -> {
				action.run();
				return true;
			});
		}
	}

	private void setupMenu(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.menu_page);

		LumiApplication app = LumiApplication.getApplicationInstance();
		SavedSyncDb savedSyncDb = app.getSavedSyncDb();
		DismissSyncDb dismissSyncDb = app.getDismissSyncDb();
		// Both sync stores must exist, or activity creation aborts with IllegalStateException.
		if (savedSyncDb == null || dismissSyncDb == null) {
			throw new IllegalStateException();
		}

		// Only the dismiss item gets its listener here; the save toggle is wired later through
		// runAction.
		MenuItem toggleMenuItem = toolbar.getMenu().findItem(R.id.dismiss_page);
		toggleMenuItem.setOnMenuItemClickListener(item -> dismissCurrentPage(toolbar, item));
	}

	private boolean dismissCurrentPage(Toolbar toolbar, MenuItem menuItem) {
		Brick currentBrick = pageFragment.getCurrentBrick();
		// Without a loaded brick nothing is dismissed, but the click is still reported as handled.
		if (currentBrick != null) {

			// Dismiss
			pageFragment.beginDismiss();
			pageFragment.dismiss(currentBrick);
			pageFragment.endDismiss();

			// Menu
			closeMenuAndHide(toolbar, menuItem);
		}
		return true;
	}

	private void closeMenuAndHide(Toolbar toolbar, MenuItem menuItem) {
		toolbar.getMenu().close();

		menuItem.setVisible(false);
	}

	/**
	 * Launches for a result with request code 0, which onCreate always answers with RESULT_OK, and
	 * logs a ReadCard event on the primary tracker.
	 */
	public static void start(Activity activity, Brick brick, TimelineType timelineFrom, Integer timelinePosition) {
		Intent intent = createIntent(activity, brick, timelineFrom, timelinePosition);
		activity.startActivityForResult(intent, 0);

		Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		Analytics.event(tracker, Analytics.Category.Card, Analytics.Action.ReadCard)
			.send();
	}

	/**
	 * Sets only the hash extra and starts without expecting a result, so onCreate sees no timeline
	 * origin and position 0.
	 */
	public static void startFromDiscover(Activity activity, String shortDiscoverHash) {
		Intent intent = new Intent(activity, ReaderActivity.class);
		intent.putExtra(SHORT_DISCOVER_HASH_EXTRA, shortDiscoverHash);
		activity.startActivity(intent);

		Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		Analytics.event(tracker, Analytics.Category.Card, Analytics.Action.ReadCard)
			.send();
	}

	/**
	 * The boxed position is stored as a serializable Integer; getIntExtra reads it back as an int,
	 * and a null position comes back as the default 0.
	 */
	public static Intent createIntent(Context context, Brick brick, TimelineType timelineFrom, Integer timelinePosition) {
		Intent intent = new Intent(context, ReaderActivity.class);
		intent.putExtra(BRICK_EXTRA, brick);
		intent.putExtra(TIMELINE_FROM_EXTRA, timelineFrom);
		intent.putExtra(TIMELINE_POSITION_EXTRA, timelinePosition);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every activity result is forwarded to TwitterUtils with only the request and result
		// codes, not the data.
		TwitterUtils.onTweetActivityResult(requestCode, resultCode);
	}

	@Override
	public void onBrickLoaded(final Brick brick) {
		View bottomBar = Views.findViewInActivity(this, R.id.reader_bottom_bar);

		// The click handlers capture this brick, so each load rebinds share and like to the newest
		// page.
		Views.findViewInActivity(this, R.id.reader_share).
			setOnClickListener((v) -> shareBrick(brick, v));

		FloatingActionButton likeButton = Views.findViewInActivity(this, R.id.reader_like);
		TransitionDrawable likeDrawable = (TransitionDrawable) likeButton.getDrawable();
		// Resetting first makes the drawable start from the unliked image before the liked check
		// decides whether to flip it.
		likeDrawable.resetTransition();

		if (LikeSkip.isLiked(brick)) {
			// A zero duration jumps straight to the liked image without animating.
			likeDrawable.startTransition(0);
		}

		likeButton.setOnClickListener((v) -> onLikeClick(brick, likeDrawable, v));

		// The bottom bar is made visible only here, after its buttons are bound.
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void shareBrick(Brick brick, View v) {
		Sharing.shareBrick(this, brick, "reader");
	}

	final void onLikeClick(final Brick brick, TransitionDrawable likeDrawable, View v) {
		Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
		// The current like state decides the direction: reverse the drawable over 100 ms and
		// unlike, or run it forward over 100 ms and like.
		if (LikeSkip.isLiked(brick)) {
			likeDrawable.reverseTransition(100);
			LikeSkip.unlike(getApi(), brick);

			Analytics.event(tracker, Analytics.Category.Reader, Analytics.Action.Unlike, "unlike from reader activity", 1L)
				.send();
		}
		else {
			likeDrawable.startTransition(100);
			// The icon flips before the request finishes; on failure, showLikeError only shows a
			// toast.
			LikeSkip.like(getApi(), null, brick, () -> showLikeError());

			Analytics.event(tracker, Analytics.Category.Reader, Analytics.Action.Like, "like from reader activity", 1L)
				.send();
		}
	}

	final void showLikeError() {
		Toast.makeText(this, R.string.reader_like_failed, Toast.LENGTH_SHORT).show();
	}
}
