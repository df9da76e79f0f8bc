/*
 * Builds a name and an e-mail address from the device owner's contacts profile with two
 * ContentResolver queries. The first reads the display name; if it finds no row, the result is
 * null. The second reads the profile's e-mail data rows, and its absence leaves only the e-mail
 * null.
 */
package video.lumi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads the device owner's "me" contact. Needs READ_CONTACTS.
 */
public class AndroidProfileUtils {

    public static class AndroidProfile {
        private final String name;
        private final String email;

        AndroidProfile(String name, String email) {
            this.name = name;
            this.email = email;
        }

        /**
         * Null when the profile has no display name.
         */
        public String getName() {
            return name;
        }

        /**
         * The first e-mail address of the profile, or null.
         */
        public String getEmail() {
            return email;
        }
    }

    /**
     * @return the owner's profile, or null when the device has none
     */
    public static AndroidProfile getProfile(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor profileCursor = resolver.query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
        if (profileCursor == null) {
            return null;
        }
        String name;
        try {
            if (!profileCursor.moveToFirst()) {
                // The finally block still closes the cursor on this early return.
                return null;
            }
            name = profileCursor.getString(0);
        } finally {
            profileCursor.close();
        }

        String email = null;
        Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor emailCursor = resolver.query(dataUri,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Data.IS_PRIMARY + " DESC");
        if (emailCursor != null) {
            try {
                if (emailCursor.moveToFirst()) {
                    email = emailCursor.getString(0);
                }
            } finally {
                emailCursor.close();
            }
        }
        return new AndroidProfile(name, email);
    }
}
