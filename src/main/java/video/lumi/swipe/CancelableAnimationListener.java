/*
 * Records whether the current animation run was cancelled, clearing the flag on each start.
 */
package video.lumi.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Class that helps to detect cancellations in animations.
 */
class CancelableAnimationListener extends AnimatorListenerAdapter {

  private boolean mCanceled;

  CancelableAnimationListener() {
    mCanceled = false;
  }

  @Override
  public void onAnimationStart(Animator animation) {
    mCanceled = false;
    super.onAnimationStart(animation);
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    mCanceled = true;
    super.onAnimationCancel(animation);
  }

  /**
   * Lets an onAnimationEnd handler, which Animator also calls after a cancel, tell a cancel from a
   * normal end.
   */
  boolean isCanceled() {
    return mCanceled;
  }

}
