/*
 * Tests the local page-action stores and their sync. A dismiss is stored on the device and on the
 * server and requests a dismiss sync for the account. Saved pages beyond 2000 are trimmed to the
 * newest when the saved-sync adapter runs. runSync drives a sync adapter's binder directly and
 * waits for its onFinished callback while settling the app.
 */
package video.lumi.pageaction;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.LumiApplication;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.auth.LumiAuth;
import video.lumi.timeline.LikeSkip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PageActionsSyncTest extends AppHarness {

    @Test
    public void dismissIsStoredAndRequestsADismissSyncOfTheAccount() throws Exception {
        signIn("alice");
        Brick brick = fetchBrick("s2");

        // The dismiss uses a fresh API client and an empty completion callback; settling lets both
        // the local insert and the server call finish.
        LikeSkip.dismiss(LumiApplication.getApplicationInstance().createApi(), TimelineType.Personal, brick, () -> { });
        settle();
        DismissSyncDb db = LumiApplication.getApplicationInstance().getDismissSyncDb();
        // Queued behind the insert: the row is there to delete
        assertEquals(1, db.deleteDismissAsync(brick).get());
        // The server now holds user 1's dismissal of s2.
        assertNotNull(Store.actionOf(server.store.dismissals, 1, "s2"));

        Account account = LumiAuth.getValidAccount(app).getAccount();
        // The dismiss requested exactly one sync of the dismiss authority for the signed-in
        // account.
        assertEquals(1, ShadowContentResolver.getStatus(account, "video.lumi.dismisssync.provider").syncRequests);
    }

    @Test
    public void savedSyncRunByTheSyncManagerKeepsTheNewest2000Pages() throws Exception {
        signIn("alice");
        Brick brick = fetchBrick("s1");
        SavedSyncDb db = LumiApplication.getApplicationInstance().getSavedSyncDb();
        // 2001 pages are saved with timestamps 1000 to 3000, so page0, at 1000, is the oldest.
        // Each insert is awaited so they land in order, and one Brick is reused by changing its
        // id.
        for (int i = 0; i < 2001; i++) {
            brick.setId("page" + i);
            db.insertSavedAsync(brick, TimelineType.Personal, null, 1000L + i).get();
        }
        Account account = LumiAuth.getValidAccount(app).getAccount();
        // Saving pages also requests a saved sync for the account.
        assertTrue(ShadowContentResolver.getStatus(account, "video.lumi.savedsync.provider").syncRequests > 0);

        // The service is created and bound with the SyncAdapter action to get the binder the
        // system would call.
        runSync(Robolectric.buildService(SavedSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")),
                account, "video.lumi.savedsync.provider");

        // Only one page over the 2000 limit, so only page0 is dropped and page1 is kept.
        assertEquals(2000, db.getCount());
        brick.setId("page0");
        assertFalse(db.isSaved(brick));
        brick.setId("page1");
        assertTrue(db.isSaved(brick));
    }

    /** Starts a sync on the adapter's binder, as the system's sync manager does, and waits for its end. */
    private void runSync(IBinder binder, Account account, String authority) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        // The sync arrives as if from the system uid, as a call from the sync manager does.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The context ignores heartbeats and only releases the latch when the adapter reports it
        // has finished.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, authority, account, new Bundle());
        // Polls up to 200 times: each round waits 10 ms on the latch and, if the sync has not
        // finished, settles the app so its work can progress.
        for (int i = 0; i < 200 && !finished.await(10, TimeUnit.MILLISECONDS); i++) AppHost.settle(40);
        // A count still at 1 means the sync never finished within the polling rounds.
        assertEquals(0, finished.getCount());
    }
}
