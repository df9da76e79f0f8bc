/*
 * A follow suggestion row with a selection checkbox. Checking or unchecking it only writes
 * suggestion.user.following and informs an optional CheckedChangeListener. Each bind sets the box
 * from the suggestion and gives it a new listener tied to that suggestion, so the recycled row
 * never writes into a suggestion it showed earlier.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import video.lumi.api.data.UserSuggestions;
import video.lumi.fragment.bricklist.ImageManager;

public class FollowSuggestionCheckboxViewHolder extends FollowSuggestionViewHolder {
    /**
     * May stay null, in which case changes only update the suggestion.
     */
    private CheckedChangeListener checkedListener;

    public FollowSuggestionCheckboxViewHolder(final View v, final Activity activity, ImageManager imageManager) {
        super(v, activity, imageManager);
        selectCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(Object item) {
        bindSuggestion((UserSuggestions.FollowSuggestion) item);
    }

    public void setCheckedListener(CheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public void bindSuggestion(final UserSuggestions.FollowSuggestion suggestion) {
        super.bindSuggestion(suggestion);
        // Detaches the old listener before setChecked. Otherwise rebinding a row from a followed
        // user to an unfollowed one would fire the previous listener and set the old user's
        // following to false.
        selectCheckBox.setOnCheckedChangeListener(null);
        selectCheckBox.setChecked(suggestion.user.following);
        selectCheckBox.setOnCheckedChangeListener(new SuggestionCheckedChangeListener(suggestion));
    }

    /**
     * Holds the one suggestion it was created for, which is why bindSuggestion creates a new
     * instance each time.
     */
    private class SuggestionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final UserSuggestions.FollowSuggestion suggestion;

        public SuggestionCheckedChangeListener(UserSuggestions.FollowSuggestion suggestion) {
            this.suggestion = suggestion;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FollowSuggestionCheckboxViewHolder.this.onCheckedChanged(suggestion, buttonView, isChecked);
        }
    }

    void onCheckedChanged(UserSuggestions.FollowSuggestion suggestion, CompoundButton buttonView, boolean isChecked) {
        suggestion.user.following = isChecked;
        if (checkedListener != null) {
            // The listener learns only the new state, not which suggestion changed.
            checkedListener.onChecked(isChecked);
        }
    }

public interface CheckedChangeListener {
    void onChecked(boolean checked);
}
}
