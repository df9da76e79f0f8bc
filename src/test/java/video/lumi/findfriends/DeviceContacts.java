/*
 * Serves the device address book to the code under test, through a ContentProvider that
 * Robolectric registers under the contacts authority. A test calls install first, which grants
 * READ_CONTACTS and registers the provider, and then chains add calls on the returned instance.
 * Every later query reads the people list in the order they were added and builds contact, e-mail
 * or phone rows from it, choosing by the end of the URI path. Writes are refused.
 */
package video.lumi.findfriends;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's address book as the app reads it (ContactsContract: contacts, e-mail and phone
 * rows), holding the people a test adds; READ_CONTACTS is granted.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * One entry per person, in insertion order, holding name, e-mail and phone at indexes 0, 1 and
     * 2; the list index plus one becomes the row id.
     */
    private final List<String[]> people = new ArrayList<>();

    public static DeviceContacts install(Application app) {
        // The permission is granted before registering, so the code under test can query the
        // provider from the start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with an e-mail address and/or a phone number (either may be null). */
    public DeviceContacts add(String name, String email, String phone) {
        // A null e-mail or phone is kept, and query then leaves that person out of the e-mail or
        // phone rows.
        people.add(new String[] {name, email, phone});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows are positional and must match the caller's projection length: four values for
        // contacts and two for e-mails and phones. MatrixCursor rejects a row whose length
        // differs. Selection, selection arguments and sort order are ignored, and a path matching
        // none of the three suffixes yields an empty cursor.
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = uri.getPath();
        for (int i = 0; i < people.size(); i++) {
            String[] person = people.get(i);
            if (path.endsWith("/contacts")) {
                // Ids count from 1, so the third person added gets id 3 in every table; this is
                // how e-mail and phone rows link back to their contact.
                cursor.addRow(new Object[] {i + 1L, person[0], 0L, null});
            } else if (path.endsWith("/emails") && person[1] != null) {
                cursor.addRow(new Object[] {i + 1L, person[1]});
            } else if (path.endsWith("/phones") && person[2] != null) {
                cursor.addRow(new Object[] {i + 1L, person[2]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only reads are served; any insert, delete or update throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
