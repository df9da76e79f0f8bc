/*
 * Shows the saved-bricks timeline, which SavedBrickListCustomiser fills from the local saved
 * database, and keeps it current by listening to both the saved and dismiss databases. A change to
 * saved items reloads the whole list, while a dismissal removes only that brick from the adapter.
 * Both callbacks go through runOnUiThread and are dropped while the fragment has no activity, and
 * onDestroy clears both listeners.
 */
package video.lumi.fragment.bricklist;

import android.os.Bundle;
import android.view.View;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.data.Brick;
import video.lumi.pageaction.DismissSyncDb;
import video.lumi.pageaction.DismissSyncDb.DismissListener;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.pageaction.SavedSyncDb.SaveListener;

public class SavedTimelineFragment extends BrickListFragment
        implements DismissListener, SaveListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The customiser and both database listeners are set up before super.onCreate runs.
        BrickListCustomiser customiser = new SavedBrickListCustomiser(getActivity(), this);
        setCustomiser(customiser);
        SavedSyncDb syncDb = LumiApplication.getApplicationInstance().getSavedSyncDb();
        DismissSyncDb dismissSyncDb = LumiApplication.getApplicationInstance().getDismissSyncDb();
        syncDb.setSaveListener(this);
        dismissSyncDb.setDismissListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLoadingMessage(getString(R.string.saved_loading));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The databases outlive this fragment, so it stops listening to them with its end.
        LumiApplication.getApplicationInstance().getSavedSyncDb().setSaveListener(null);
        LumiApplication.getApplicationInstance().getDismissSyncDb().setDismissListener(null);
    }

    @Override
    public void onSavedChanged() {
        if (getActivity() != null) {
            // runOnUiThread runs refresh at once when called on the main thread and posts it
            // otherwise.
            getActivity().runOnUiThread(this::refresh);
        }
    }

    @Override
    public void onDismissed(Brick brick) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateBrick(brick));
        }
    }

    final void updateBrick(Brick brick) {
        getAdapter().onBrickRemoved(brick);
    }
}
