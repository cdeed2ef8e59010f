package app.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.auth.AccountAuthenticatorService;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;

import io.reactivex.schedulers.Schedulers;

import contactsync.ContactsSyncUtil;
import contactsync.RawContactWriter;

import logging.Logger2;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import va.BatchOperations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also observes the combined-info stream. onPerformSync subscribes itself, onNext collects
 * contacts by id, and onComplete writes them to the contacts provider in batches.
 */
public class LocalContactSyncAdapter extends AbstractThreadedSyncAdapter implements Observer<CombinedContactInfo> {

    private final String TAG = "LocalSyncAdapterRx";
    private final ContentResolver resolver;

    /**
     * Stays null until onSubscribe, so onNext and onComplete depend on the subscription starting
     * first.
     */
    private ConcurrentHashMap<String, CombinedContactInfo> pendingContacts = null;
    private String accountName;
    /**
     * Set for the duration of a write pass. onPerformSync and onComplete both skip their work
     * while it is true.
     */
    private boolean syncing = false;
    private final Bitmap placeholder;
    /**
     * Maps raw contact row id to SOURCE_ID for every raw contact of this account type. Matched
     * entries are removed during onComplete, and whatever remains is deleted.
     */
    private final Hashtable<Long, String> rawContactSourceIds;

    /**
     * Specify the columns we need.
     */
    private interface ProjectionColumns {
        static final String[] idProjection = new String[]{ContactsContract.RawContacts._ID};
        static final String[] sourceProjection = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID};

    }

    /**
     * Set up the sync adapter
     */
    public LocalContactSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        resolver = context.getContentResolver();
        placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        rawContactSourceIds = new Hashtable<>();
    }

    /**
     * Write a complete contact into the contact data table.
     *
     * @param info The {@link CombinedContactInfo} to write
     */
    private void syncContact(CombinedContactInfo info, BatchOperations batchOperations) {

        final RawContactWriter writer = RawContactWriter.forContact(getContext(), info.contactDTO.getId(), accountName, batchOperations);

        if (info.contactDTO != null) {

            // onComplete has queued the delete of the contact's raw contact, if any, so the contact
            // is written as a new raw contact (raw id 0).
            writer.withRawId(0, accountName).withName(info.contactDTO.getFirstname(), info.contactDTO.getLastname()).withPhone(info.contactDTO.getPreferredNumber(), ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
        } else {
            return;
        }
        if (info.vcardDTO != null) {
            // Writes at most one email, but every tel entry.
            if (info.vcardDTO.getDescription().getEmail() != null) {
                writer.withEmail(info.vcardDTO.getDescription().getEmail().getValue(), toContactType(info.vcardDTO.getDescription().getEmail().getType()));
            }
            if (info.vcardDTO.getDescription().getTel() != null) {
                for (VcardDTO.Description.Tel tel : info.vcardDTO.getDescription().getTel()) {
                    writer.withPhone(tel.getValue(), mapTelType(tel));
                }
            }
        }

        if (info.bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressing at full JPEG quality measures the size first. For example, 120,000 bytes
            // gives a factor of 1.3, so 640x480 becomes 492x369 (truncated by the int casts).
            info.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            float scaleable = sizeScaleFactor(byteArray.length);
            if (scaleable > 1) {
                float width = info.bitmap.getWidth() / scaleable;
                float height = info.bitmap.getHeight() / scaleable;
                try {
                    byteArray = DateFormatter.resizeBitmap(info.bitmap, (int) width, (int) height);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            writer.withPhoto(byteArray);
        }

    }

    /**
     * Queues a delete for every pending contact that still has a raw contact of this account, and
     * applies all of them in one batch.
     */
    private void flushBatch() {
        if (pendingContacts.values().size() > 0) {
            BatchOperations batchOperations = new BatchOperations(resolver);
            for (CombinedContactInfo info : pendingContacts.values()) {
                final long rawContactId = findRawContactId(info.contactDTO.getId());

                if (rawContactId != 0) {
                    rawContactSourceIds.remove(rawContactId);
                    deleteRawContact(rawContactId, batchOperations);
                }
            }
            batchOperations.apply();
        }
    }

    private int toContactType(VcardDTO.Description.Type type) {
        if (type.isWork()) {
            return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        } else if (type.isHome()) {
            return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        }
        return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
    }

    /**
     * Generate a map of the raw contact IDs to the corresponding contact SOURCEIDs for all raw contacts of the sync account type.
     */
    private void loadRawContactIds() {

        // The columns are read by position: 0 is _ID and 1 is SOURCE_ID, matching
        // sourceProjection.
        final Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, ProjectionColumns.sourceProjection,
                ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + AccountAuthenticatorService.ACCOUNT_TYPE + "'", null, null);
        if (c == null) {
            return;
        }

        // Transfer data from the cursor to the hash table for fast access later
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                // Hashtable rejects null values, so a missing SOURCE_ID is stored as "unknown".
                String sourceId = c.getString(1) == null ? "unknown" : c.getString(1);
                rawContactSourceIds.put(id, sourceId);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Return the row ID of the raw contact record with a SOURCE_ID column that contains sourceId.
     * If a record doesn't exist in the database, this method returns 0.
     *
     * @param sourceId The SOURCE_ID to find
     * @return The row ID of the entry in the RawContacts table, or 0 if no entry matches the SOURCE_ID.
     */
    private long findRawContactId(String sourceId) {

        long rawContactId = 0;
        // String.valueOf turns a null id into the literal "null". Only the first matching row is
        // used.
        final Cursor c = resolver.query(RawContacts.CONTENT_URI, ProjectionColumns.idProjection, RawContacts.ACCOUNT_TYPE
                + "='" + AccountAuthenticatorService.ACCOUNT_TYPE + "' AND " + RawContacts.SOURCE_ID + "=?", new String[] { String.valueOf(sourceId) }, null);
        if (c == null) {
            return 0L;
        }

        try {
            if (c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        return rawContactId;
    }


    private int mapTelType(VcardDTO.Description.Tel tel) {

        // Checks run in the order cell, fax, work, home. The first type found decides the result.
        if (tel.hasCellType()) {
            if (tel.hasWorkType()) {
                return Phone.TYPE_WORK_MOBILE;
            } else {
                return Phone.TYPE_MOBILE;
            }
        } else if (tel.hasFaxType()) {
            if (tel.hasWorkType()) {
                return Phone.TYPE_FAX_WORK;
            } else if (tel.hasHomeType()) {
                return Phone.TYPE_FAX_HOME;
            } else {
                return Phone.TYPE_OTHER_FAX;
            }
        } else if (tel.hasWorkType()) {
            return Phone.TYPE_WORK;
        } else if (tel.hasHomeType()) {
            return Phone.TYPE_HOME;
        }
        return Phone.TYPE_OTHER;
    }

    private float sizeScaleFactor(int inputLength) {
        // Integer division by 1000. 50,999 bytes gives 50 and factor 1 (no scaling), 51,000 gives
        // 1.1, and anything from 200,000 up gets 1.5.
        int inputKb = (inputLength / 1000);
        if (inputKb > 50 && inputKb < 75) {
            return 1.1f;
        } else if (inputKb >= 75 && inputKb < 100) {
            return 1.2f;
        } else if (inputKb >= 100 && inputKb < 150) {
            return 1.3f;
        } else if (inputKb >= 150 && inputKb < 200) {
            return 1.4f;
        } else if (inputKb >= 200) {
            return 1.5f;
        }
        return 1;
    }


    @Override
    public void onComplete() {
        if (PermissionManager.getInstance().hasContactsPermissions(getContext()) && !syncing) {
            syncing = true;
            int maxSyncNumber = 5;
            int counter = 0;
            BatchOperations batchOperations = new BatchOperations(resolver);
            // Reloads the full raw-contact map so the diff below reflects the provider as it is
            // now.
            loadRawContactIds();
            Set<Map.Entry<String, CombinedContactInfo>> entries = pendingContacts.entrySet();
            //Contacts to be processed
            Logger2.info(TAG, "Contacts to be processed : " + entries.size());

            Iterator<Map.Entry<String, CombinedContactInfo>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CombinedContactInfo> element = iterator.next();
                // Any existing raw contact for the id is deleted first. In favorites mode it is
                // then rewritten in the same batch, so an update is a delete plus an insert.
                final long rawContactId = findRawContactId(element.getValue().contactDTO.getId());

                if (rawContactId != 0) {
                    // Removing the entry keeps this raw contact out of the leftover deletion
                    // below.
                    rawContactSourceIds.remove(rawContactId);
                    deleteRawContact(rawContactId, batchOperations);
                }
                if (isFavoritesSyncMode()) {
                    syncContact(element.getValue(), batchOperations);
                    counter++;
                }
                //Limiting contacts synced
                if (batchOperations.size() >= 100 || counter == maxSyncNumber) {
                    batchOperations.apply();
                    counter = 0;
                }
            }

            // The remaining entries have no pending contact, so their raw contacts are deleted.
            if (rawContactSourceIds.size() > 0) {
                //Diff set now contains only contacts to be deleted
                for (Map.Entry<Long, String> entry : rawContactSourceIds.entrySet()) {
                    final Long rawContactId = entry.getKey();
                    deleteRawContact(rawContactId, batchOperations);
                }
                rawContactSourceIds.clear();
            }

            batchOperations.apply();
            // Outside favorites mode nothing was written. flushBatch queues deletes for any raw
            // contact that still matches a pending id.
            if (!isFavoritesSyncMode()) {
                flushBatch();
            }
            syncing = false;
            Logger2.info(TAG, "onComplete finished syncing ");
        }
    }

    /**
     * Delete a raw contact by its row ID.
     *
     * @param batchOperations A {@link BatchOperations} that is used to queue delete operations. The method does not apply
     *                        the batch.
     * @param rawContactId    The row ID of the raw contact to delete.
     */
    private static void deleteRawContact(long rawContactId, BatchOperations batchOperations) {
        batchOperations.add(RawContactWriter.newDeleteBuilder(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true).build());
    }


    /**
     * An error ends the stream without a write pass, so the collected contacts are not written.
     */
    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(CombinedContactInfo data) {
        // A later item with the same id replaces the earlier one.
        pendingContacts.put(data.contactDTO.getId(), data);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // A new map per subscription starts each sync with no pending contacts.
        pendingContacts = new ConcurrentHashMap<>();
    }

    /**
     * Perform a sync for this account.
     *
     * @param account    the account that should be synced
     * @param extras     SyncAdapter-specific parameters
     * @param authority  the authority of this sync request
     * @param provider   a ContentProviderClient that points to the ContentProvider for this authority
     * @param syncResult the result of this sync
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Stored for the writers in onComplete, which runs before this method returns.
        accountName = account.name;
        if (!syncing) {
            // Loading runs on Schedulers.io(), but this method blocks until the contacts are
            // written, so sync requests do not overlap.
            ContactInfoLoader.searchCombinedInfo(getContext(), null, false).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .blockingSubscribe(this);
        }

    }

    private boolean isFavoritesSyncMode() {
        return ContactsSyncUtil.Companion.getSyncStatus() == AppSettings.ContactSyncMode.CONTACT_SYNC_FAVORITES;
    }
}
