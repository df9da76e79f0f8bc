package video.lumi.view.viewholder;

/**
 * Receives the new checked state whenever a bound suggestion's checkbox changes.
 */
public interface FollowSuggestionCheckboxViewHolder$CheckedChangeListener {
    void onChecked(boolean checked);
}
