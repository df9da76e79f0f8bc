/*
 * Binds one contact row for sharing a brick straight to that contact, reusing the name and avatar
 * views of PersonCompactViewHolder. A phone number takes priority over an email both for the
 * avatar and for sharing. The first phone number sends the brick by SMS; otherwise the first email
 * sends it by email. The click listener reads the contact field, so it acts on the contact bound
 * last.
 */
package video.lumi.view.viewholder;

import android.app.Activity;
import android.view.View;

import video.lumi.api.contacts.Contact;
import video.lumi.api.data.Brick;
import video.lumi.sharing.Sharing;
import video.lumi.utils.AvatarImageLoader;

public class ContactShareCompactViewHolder extends PersonCompactViewHolder {
    private final Brick brick;
    private Contact contact;

    public ContactShareCompactViewHolder(View v, Activity activity, Brick brick) {
        super(v, activity);
        this.brick = brick;
    }

    @Override
    public void bind(Object item) {
        bindContact((Contact) item);
    }

    public void bindContact(Contact contact) {
        this.contact = contact;
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClick(view);
            }
        });
        nameView.setText(this.contact.getName());
        if (hasPhoneNumber()) {
            String phoneNumber = getPhoneNumber();
            AvatarImageLoader.loadPhoneContactAvatar(getActivity(), avatarView, phoneNumber, false);
        } else if (!this.contact.getEmails().isEmpty()) {
            String emailAddress = getEmailAddress();
            AvatarImageLoader.loadEmailContactAvatar(getActivity(), avatarView, emailAddress, false);
        }
    }

    void onShareClick(View v) {
        share();
    }

    private boolean hasPhoneNumber() {
        return !contact.getPhoneNumbers().isEmpty();
    }

    private String getEmailAddress() {
        return contact.getEmails().get(0);
    }

    private String getPhoneNumber() {
        return contact.getPhoneNumbers().get(0);
    }

    /**
     * Requires at least one phone number or email. With neither, get(0) is called on the empty
     * email list.
     */
    private void share() {
        if (hasPhoneNumber()) {
            Sharing.shareBrickBySms(getActivity(), getPhoneNumber(), brick);
        } else {
            Sharing.shareBrickByEmail(getActivity(), getEmailAddress(), brick);
        }
    }
}
