/*
 * Preferences subclass that only subclasses can create, passing null upward.
 */
package video.lumi.splittest;

import video.lumi.preferences.Preferences;

public class SplitTest extends Preferences {
    protected SplitTest() {
        super(null);
    }
}
