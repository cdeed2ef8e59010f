package contactsync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evrizo.mobile.android.EvrizoApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Queries of the phone's own address book (ContactsContract). The resolver is the application's
 * until a caller sets another one.
 */
public class ContactsRepository {

    private static ContactsRepository instance;

    private ContentResolver resolver;

    private ContactsRepository() {
    }

    public static synchronized ContactsRepository getInstance() {
        if (instance == null) {
            instance = new ContactsRepository();
        }
        return instance;
    }

    public void setContentResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void initialize(ContentResolver resolver) {
        setContentResolver(resolver);
    }

    public void init(ContentResolver resolver) {
        setContentResolver(resolver);
    }

    private ContentResolver resolver() {
        return resolver != null ? resolver : EvrizoApplication.getInstance().getContentResolver();
    }

    /**
     * Contacts whose name matches keyword (all contacts for an empty one), with _id, display_name
     * and lookup, by name.
     */
    public Cursor queryContacts(String keyword) {
        Uri uri = TextUtils.isEmpty(keyword) ? ContactsContract.Contacts.CONTENT_URI
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(keyword));
        return resolver().query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY}, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    /**
     * The ids (_id) of the contacts whose name matches keyword.
     */
    public Cursor queryContactIds(String keyword) {
        Uri uri = TextUtils.isEmpty(keyword) ? ContactsContract.Contacts.CONTENT_URI
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(keyword));
        return resolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
    }

    /**
     * The ids (_id) of the contacts with an e-mail address matching name, each once.
     */
    public Cursor queryEmailContacts(String name) {
        MatrixCursor ids = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
        Cursor emails = resolver().query(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(name)),
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null);
        if (emails != null) {
            try {
                Set<String> seen = new LinkedHashSet<>();
                while (emails.moveToNext()) {
                    String id = emails.getString(0);
                    if (id != null && seen.add(id)) {
                        ids.addRow(new Object[]{id});
                    }
                }
            } finally {
                emails.close();
            }
        }
        return ids;
    }

    /**
     * The phone numbers of a contact, with number and type.
     */
    public Cursor queryPhones(String contactId) {
        return resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
    }

    public Cursor queryContactData(String contactId) {
        return queryPhones(contactId);
    }

    /**
     * The contact that owns the phone number, as one row with its contact id in "id" (no row when
     * the number is unknown). The projection is that of the phone lookup, null for its default.
     */
    public Cursor queryContactByNumber(Context context, String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(new String[]{"id"});
        if (TextUtils.isEmpty(number)) {
            return result;
        }
        Cursor lookup = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                projection, null, null, null);
        if (lookup != null) {
            try {
                if (lookup.moveToFirst()) {
                    result.addRow(new Object[]{lookup.getString(lookup.getColumnIndex(ContactsContract.PhoneLookup._ID))});
                }
            } finally {
                lookup.close();
            }
        }
        return result;
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public Bitmap loadContactPhoto(Context context, String contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Whether the contact is starred in the address book.
     */
    public boolean isFavorite(String contactId) {
        Cursor cursor = resolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The display name of the contact that owns the number, or null.
     */
    public String getNameForNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Cursor cursor = resolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the address book's own page of the contact.
     */
    public Intent createDetailIntent(String contactId, String lookupKey) {
        Uri uri = ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
