/*
 * Reads device contacts through ContactsContract. Every listing goes through loadContacts. It
 * first scans all e-mail and all phone data rows into maps keyed by contact id. It then walks the
 * contacts table in the requested order, joins each row with its addresses and numbers, and drops
 * people who have neither. The find methods resolve a phone number or address to a contact id with
 * a lookup query, then reuse loadContacts restricted to that id. The permission is checked at the
 * start of each query path, so a grant or revoke takes effect on the next call.
 */
package video.lumi.api.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads people from the device's contacts (ContactsContract). Only contacts with at least one
 * e-mail address or phone number are returned. Without the READ_CONTACTS permission the lists are
 * empty and the lookups find nothing. The queries block, so call them off the main thread where
 * possible.
 */
public class ContactManager {

    /**
     * Column order matters: loadContacts reads id, name, photo id and photo URI by index 0 to 3.
     */
    private static final String[] CONTACT_PROJECTION = {
            Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.PHOTO_ID, Contacts.PHOTO_URI};

    private final Context context;

    public ContactManager(Context context) {
        this.context = context;
    }

    /**
     * All contacts by name, at most limit of them (null for all).
     */
    public List<Contact> getContacts(Integer limit) {
        // Contacts that have only phone numbers are included here.
        return loadContacts(null, null, Contacts.DISPLAY_NAME_PRIMARY + " ASC", limit, false);
    }

    /**
     * The contacts that have an e-mail address, by name, at most limit of them (null for all).
     */
    public List<Contact> getEmailContacts(Integer limit) {
        // Same query as getContacts, but emailOnly drops contacts that have numbers and no
        // address.
        return loadContacts(null, null, Contacts.DISPLAY_NAME_PRIMARY + " ASC", limit, true);
    }

    /**
     * The contacts most recently contacted first, at most limit of them (null for all).
     */
    public List<Contact> getRecentContacts(Integer limit) {
        // Newest contact time first; contacts that have only numbers are kept.
        return loadContacts(null, null, Contacts.LAST_TIME_CONTACTED + " DESC", limit, false);
    }

    /**
     * The contact that owns this phone number, or null.
     */
    public Contact findByPhoneNumber(String phoneNumber) {
        // Uri.encode escapes characters such as '+' or '#', so the whole number stays one path
        // segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // In PhoneLookup rows _ID is the contact id, so it goes to findById directly.
        return findById(lookupContactId(uri, PhoneLookup._ID));
    }

    /**
     * The contact that owns this e-mail address, or null.
     */
    public Contact findByEmail(String email) {
        Uri uri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        // Email rows have their own _ID, so CONTACT_ID is read instead.
        return findById(lookupContactId(uri, Email.CONTACT_ID));
    }

    private boolean canRead() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first contact id that the lookup uri gives, or null.
     */
    private Long lookupContactId(Uri uri, String idColumn) {
        if (!canRead()) {
            return null;
        }
        // Only the id column is requested. When several contacts match, the first row the provider
        // returns wins.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{idColumn}, null, null, null);
        // A null cursor is treated the same as no match.
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Contact findById(Long contactId) {
        if (contactId == null) {
            return null;
        }
        // The id is bound as an argument, and limit 1 stops after the first kept row. A matched
        // contact with no address and no number is still filtered out, which gives null.
        List<Contact> contacts = loadContacts(Contacts._ID + " = ?",
                new String[]{Long.toString(contactId)}, null, 1, false);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    private List<Contact> loadContacts(String selection, String[] selectionArgs, String sortOrder,
                                       Integer limit, boolean emailOnly) {
        // Stays empty when the permission is missing or the contacts query returns null.
        List<Contact> result = new ArrayList<>();
        if (!canRead()) {
            return result;
        }
        ContentResolver resolver = context.getContentResolver();
        // Both maps cover every contact on the device whatever the selection or limit, so even a
        // lookup by one id scans all data rows.
        Map<Long, List<String>> emails = loadData(resolver, Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS);
        Map<Long, List<String>> phoneNumbers = loadData(resolver, Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER);

        Cursor cursor = resolver.query(Contacts.CONTENT_URI, CONTACT_PROJECTION, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return result;
        }
        try {
            // The limit counts kept contacts, not rows read, and limit 0 returns an empty list.
            // E.g. limit 2 over rows A (phone only), B (neither), C (e-mail) keeps A and C.
            while (cursor.moveToNext() && (limit == null || result.size() < limit)) {
                long id = cursor.getLong(0);
                List<String> contactEmails = valuesFor(emails, id);
                List<String> contactPhoneNumbers = valuesFor(phoneNumbers, id);
                // A row is skipped when it has no address and either emailOnly is set or it has no
                // number. A phone-only contact is therefore kept by getContacts but dropped by
                // getEmailContacts.
                if (contactEmails.isEmpty() && (emailOnly || contactPhoneNumbers.isEmpty())) {
                    continue;
                }
                // PHOTO_URI may be null, and photoUri then stays null.
                String photo = cursor.getString(3);
                // A zero photo id counts as no photo.
                result.add(new Contact(cursor.getString(1), photo != null ? Uri.parse(photo) : null,
                        cursor.getLong(2) != 0, contactEmails, contactPhoneNumbers));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Maps each contact id to the values of its data rows of one kind (e-mail or phone).
     */
    private static Map<Long, List<String>> loadData(ContentResolver resolver, Uri uri, String idColumn, String valueColumn) {
        Map<Long, List<String>> values = new HashMap<>();
        Cursor cursor = resolver.query(uri, new String[]{idColumn, valueColumn}, null, null, null);
        if (cursor == null) {
            return values;
        }
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(1);
                // Null or empty values are skipped, so a contact whose only address is blank gets
                // no entry and may be dropped by loadContacts. Duplicate values are kept.
                if (value == null || value.isEmpty()) continue;
                long id = cursor.getLong(0);
                // Lists are created on first use, so only ids with at least one value appear as
                // keys.
                List<String> list = values.get(id);
                if (list == null) {
                    list = new ArrayList<>();
                    values.put(id, list);
                }
                list.add(value);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    private static List<String> valuesFor(Map<Long, List<String>> values, long id) {
        List<String> list = values.get(id);
        // Ids without rows all get the same immutable empty list, and that list is what reaches
        // their Contact.
        return list != null ? list : Collections.<String>emptyList();
    }
}
