/*
 * Immutable holder for one device contact as ContactManager assembles it. It carries a display
 * name, the photo URI and photo flag from the contacts row, and the e-mail and phone lists
 * gathered from the data rows. The constructor is package-private, so instances are only created
 * inside this package.
 */
package video.lumi.api.contacts;

import android.net.Uri;

import java.util.List;

/**
 * One person from the device's contacts, with all their e-mail addresses and phone numbers.
 */
public class Contact {

    private final String name;
    private final Uri photoUri;
    /**
     * True when the contacts row had a non-zero photo id; it is read independently of photoUri.
     */
    private final boolean hasPhoto;
    /**
     * Stored as given. ContactManager passes an immutable empty list for a contact without
     * entries, so adding to these lists can fail.
     */
    private final List<String> emails;
    private final List<String> phoneNumbers;

    Contact(String name, Uri photoUri, boolean hasPhoto, List<String> emails, List<String> phoneNumbers) {
        this.name = name;
        this.photoUri = photoUri;
        this.hasPhoto = hasPhoto;
        this.emails = emails;
        this.phoneNumbers = phoneNumbers;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the contact has no photo.
     */
    public Uri getPhotoUri() {
        return photoUri;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    /**
     * Never null; may be empty.
     */
    public List<String> getEmails() {
        return emails;
    }

    /**
     * Never null; may be empty.
     */
    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    @Override
    public String toString() {
        return "Contact<" + name + ">";
    }
}
