/*
 * Shows one invite suggestion (a Twitter, phone or email contact) in a person row, and either
 * sends the invite on an action-button tap or reports selection through a listener, depending on
 * the constructor flag. bind casts the item and hands it to bindSuggestion, which stores it in a
 * field; invite later reads that field, so a button tap always acts on the last bound suggestion.
 * In toggle mode, the toggle reports taps only after setSelectedChangeListener has installed its
 * click handler.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.R;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.sharing.Inviting;
import video.lumi.utils.AvatarImageLoader;
import video.lumi.utils.TwitterUtils;

public class InviteViewHolder extends PersonViewHolder {

    /**
     * Written by bindSuggestion and read by invite, so when the holder is recycled it holds
     * whichever suggestion was bound most recently.
     */
    private UserSuggestions.InviteSuggestion suggestion;
    private OnSelectedChangeListener listener;

    public interface OnSelectedChangeListener {
        void onSelectedChanged(int position, boolean isChecked);
    }

    @Override
    public void bind(Object o) {
        // The adapter must pass an InviteSuggestion here, or the cast throws ClassCastException.
        UserSuggestions.InviteSuggestion suggestion = (UserSuggestions.InviteSuggestion) o;

        bindSuggestion(suggestion);
    }

    /**
     * Constructor, which allows specifying whether invitation is represented as "follow-like" toggle (where multiple
     * invitations can be selected at once) or a button which immediately sends the invitation.
     */
    public InviteViewHolder(View view, Activity activity, ImageManager imageManager, boolean useFollowToggle) {
        super(view, activity, imageManager);

        // timeView is reused to show the handle, phone number or email, so every mode makes it
        // visible.
        timeView.setVisibility(View.VISIBLE);
        // Only the chosen control is made visible and wired here; the toggle gets its click
        // handler later, in setSelectedChangeListener.
        if (useFollowToggle) {
            followToggle.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInviteClick(view);
                }
            });
        }
    }

    final void onInviteClick(final View view) {
        invite();
    }

    public void setSelectedChangeListener(OnSelectedChangeListener listener) {
        this.listener = listener;
        // Calling this again replaces both the stored listener and the toggle's click handler, so
        // only the latest listener is notified.
        followToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectionClick(view);
            }
        });
    }

    final void onSelectionClick(View view) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the holder is unbound
        // or a layout is pending, and the listener receives that value as is.
        listener.onSelectedChanged(getAdapterPosition(), followToggle.isChecked());
    }

    private void invite() {
        // The source decides which subclass the suggestion is cast to, so source and runtime type
        // must match; a source outside these three sends nothing.
        if (suggestion.source == User.Source.SUGGESTION_TWITTER) {
            final String username = ((UserSuggestions.TwitterInviteSuggestion) suggestion).twitterScreenName;
            TwitterUtils.shareInviteViaTwitter(getActivity(), username);
        } else if (suggestion.source == User.Source.SUGGESTION_PHONE_NUMBER) {
            final UserSuggestions.PhoneNumberInviteSuggestion phoneNumberSuggestion = (UserSuggestions.PhoneNumberInviteSuggestion) suggestion;
            Inviting.inviteBySms(getActivity(), phoneNumberSuggestion.phoneNumber);
        } else if (suggestion.source == User.Source.SUGGESTION_EMAIL) {
            final UserSuggestions.EmailInviteSuggestion emailSuggestion = (UserSuggestions.EmailInviteSuggestion) suggestion;
            Inviting.inviteByEmail(getActivity(), emailSuggestion.getName(), emailSuggestion.email);
        }
    }

    /**
     * setChecked does not fire the toggle's OnClickListener, so restoring the selection here never
     * calls back into the listener.
     */
    public void setSelected(boolean isSelected) {
        followToggle.setChecked(isSelected);
    }

    public void bindSuggestion(UserSuggestions.InviteSuggestion suggestion) {
        this.suggestion = suggestion;

        nameView.setText(suggestion.getName());

        // A suggestion already marked invited gets a disabled button, so it cannot be sent twice
        // from this row.
        actionButton.setEnabled(!suggestion.invited);

        // Sources not listed here leave timeView and the avatar as they were before this bind.
        switch (suggestion.source) {
            case SUGGESTION_TWITTER:
                final UserSuggestions.TwitterInviteSuggestion twitterSuggestion = (UserSuggestions.TwitterInviteSuggestion) suggestion;
                // The screen name is substituted into the twitter_profile_format string resource
                // to build the handle shown under the name.
                final String twitterHandle = getActivity().getString(R.string.twitter_profile_format, twitterSuggestion.twitterScreenName);
                timeView.setText(twitterHandle);
                AvatarImageLoader.loadTwitterAvatar(avatarView, twitterSuggestion.avatarUrl, getImageManager());
                break;
            case SUGGESTION_PHONE_NUMBER:
                final UserSuggestions.PhoneNumberInviteSuggestion phoneNumberSuggestion = (UserSuggestions.PhoneNumberInviteSuggestion) suggestion;
                final String phoneNumber = phoneNumberSuggestion.phoneNumber;
                timeView.setText(phoneNumber);
                AvatarImageLoader.loadPhoneContactAvatar(getActivity(), avatarView, phoneNumber, true);
                break;
            case SUGGESTION_EMAIL:
                final UserSuggestions.EmailInviteSuggestion emailSuggestion = (UserSuggestions.EmailInviteSuggestion) suggestion;
                final String email = emailSuggestion.email;
                timeView.setText(email);
                AvatarImageLoader.loadEmailContactAvatar(getActivity(), avatarView, email, true);
                break;
        }
    }
}
