/*
 * Runs an action and calls the given Runnable once it ends.
 */
package video.lumi.swipe;

public interface ActionAdapter {

  void runAction(Runnable actionEnd);

}
