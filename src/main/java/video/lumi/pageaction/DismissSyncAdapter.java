/*
 * Sync adapter for dismissed pages that adds only its log tag and a static helper that asks for an
 * immediate sync on the dismiss-sync authority.
 */
package video.lumi.pageaction;

import android.content.Context;

public class DismissSyncAdapter extends PageActionsSyncAdapter {
  public DismissSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public static void requestDismissSync() {
    final String authority = "video.lumi.dismisssync.provider";
    requestImmediateSync(authority);
  }

  @Override
  protected String getLogTag() {
    return "DismissSyncAdapter";
  }
}
