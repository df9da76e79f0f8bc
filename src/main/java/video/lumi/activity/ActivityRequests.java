/*
 * Declares an empty public class that has no members and no behavior.
 */
package video.lumi.activity;

public class ActivityRequests {}
