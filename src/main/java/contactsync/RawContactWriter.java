package contactsync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.evrizo.mobile.android.auth.AccountAuthenticatorService;

import va.BatchOperations;

/**
 * Queues the operations that write one directory contact, by its id (the raw contact's source
 * id), into the phone's address book under the sync account. A contact that is already there has
 * its data rows replaced; a new one gets a raw contact first.
 */
public class RawContactWriter {

    private final String sourceId;
    private final String accountName;
    private final BatchOperations batchOperations;
    private long rawContactId;
    /** Index of the raw contact insert in the batch, for a new contact. */
    private int backReference = -1;

    private RawContactWriter(Context context, String sourceId, String accountName, BatchOperations batchOperations) {
        this.sourceId = sourceId;
        this.accountName = accountName;
        this.batchOperations = batchOperations;
    }

    public static RawContactWriter forContact(Context context, String sourceId, String accountName, BatchOperations batchOperations) {
        return new RawContactWriter(context, sourceId, accountName, batchOperations);
    }

    /**
     * rawId 0 means the contact is new: a raw contact of the account is inserted. Otherwise the
     * existing raw contact's data rows are deleted so the rows that follow replace them.
     */
    public RawContactWriter withRawId(long rawId, String accountName) {
        rawContactId = rawId;
        if (rawId == 0) {
            backReference = batchOperations.size();
            batchOperations.add(ContentProviderOperation.newInsert(syncAdapterUri(RawContacts.CONTENT_URI, true))
                    .withValue(RawContacts.ACCOUNT_NAME, accountName != null ? accountName : this.accountName)
                    .withValue(RawContacts.ACCOUNT_TYPE, AccountAuthenticatorService.ACCOUNT_TYPE)
                    .withValue(RawContacts.SOURCE_ID, sourceId)
                    .build());
        } else {
            batchOperations.add(newDeleteBuilder(Data.CONTENT_URI, true)
                    .withSelection(Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawId)})
                    .build());
        }
        return this;
    }

    public RawContactWriter withName(String firstName, String lastName) {
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            ContentValues values = new ContentValues();
            values.put(StructuredName.GIVEN_NAME, firstName);
            values.put(StructuredName.FAMILY_NAME, lastName);
            addData(StructuredName.CONTENT_ITEM_TYPE, values);
        }
        return this;
    }

    public RawContactWriter withPhone(String number, int type) {
        if (!TextUtils.isEmpty(number)) {
            ContentValues values = new ContentValues();
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, type);
            addData(Phone.CONTENT_ITEM_TYPE, values);
        }
        return this;
    }

    public RawContactWriter withEmail(String address, int type) {
        if (!TextUtils.isEmpty(address)) {
            ContentValues values = new ContentValues();
            values.put(Email.ADDRESS, address);
            values.put(Email.TYPE, type);
            addData(Email.CONTENT_ITEM_TYPE, values);
        }
        return this;
    }

    public RawContactWriter withPhoto(byte[] photo) {
        if (photo != null) {
            ContentValues values = new ContentValues();
            values.put(Photo.PHOTO, photo);
            addData(Photo.CONTENT_ITEM_TYPE, values);
        }
        return this;
    }

    private void addData(String mimeType, ContentValues values) {
        values.put(Data.MIMETYPE, mimeType);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(syncAdapterUri(Data.CONTENT_URI, true))
                .withValues(values);
        if (backReference >= 0) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        batchOperations.add(builder.build());
    }

    /**
     * A delete that, as a sync operation, removes the rows at once instead of marking them deleted
     * for the next sync.
     */
    public static ContentProviderOperation.Builder newDeleteBuilder(Uri uri, boolean isSyncOperation) {
        return ContentProviderOperation.newDelete(syncAdapterUri(uri, isSyncOperation));
    }

    private static Uri syncAdapterUri(Uri uri, boolean isSyncOperation) {
        if (!isSyncOperation) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
