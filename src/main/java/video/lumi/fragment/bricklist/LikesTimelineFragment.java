/*
 * Fragment that reads the user from its arguments and installs a LikesBrickListCustomiser before
 * the base list fragment's onCreate runs.
 */
package video.lumi.fragment.bricklist;

import android.os.Bundle;

import video.lumi.api.data.UserRef;

/**
 * The bricks liked by the user passed as the "userRef" argument.
 */
public class LikesTimelineFragment extends BrickListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs arguments holding a "userRef" parcelable; without arguments, getArguments returns
        // null and this line throws.
        UserRef userRef = getArguments().getParcelable("userRef");
        // The customiser is set before super.onCreate runs, as in SavedTimelineFragment.
        setCustomiser(new LikesBrickListCustomiser(getActivity(), this, userRef));
        super.onCreate(savedInstanceState);
    }
}
