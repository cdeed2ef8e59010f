/*
 * Builds cold RxJava Observables that read the device contacts provider through
 * ContactsRepository. There are three of them: one loads a contact photo by phone number, one
 * loads a vCard DTO from a lookup string, and one loads a filtered list of local contacts. Each
 * does its provider work inside subscribe, so the queries run again for every subscription, on
 * whatever thread subscribes. Photo loading and contact search both check contacts permission
 * first. loadContacts initializes the repository with the caller's ContentResolver before it
 * queries, and it leaves out favourites whenever favourite or full contact syncing is enabled.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;

import contactsync.ContactEditModel;
import contactsync.ContactsRepository;
import contactsync.ContactsSyncUtil;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class ContactLoader {
    /**
     * On success this emits a single bitmap and completes. On failure it ends with a VolleyError
     * whose message names the stage: "no context" (null context or no permission), "not found" (no
     * cursor or no row), "no photo", or the message of a caught exception.
     */
    public Observable<Bitmap> loadPhoto(final Context context, final String number) {

        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                //Loading contact picture from (number)
                if (context != null && PermissionManager.getInstance().hasContactsPermissions(context)) {
                    // Only the first row is read, so when several contacts share the number, the
                    // one the query returns first supplies the photo.
                    Cursor cursor = ContactsRepository.getInstance().queryContactByNumber(context, number, null);
                    // When the cursor is null, the stream terminates with an error.
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                // The photo is loaded using the row's "id" column value, not
                                // the number. If that column is missing from the row,
                                // getColumnIndex returns -1.
                                String id = cursor.getString(cursor.getColumnIndex("id"));
                                cursor.close();
                                Bitmap bmp = ContactsRepository.getInstance().loadContactPhoto(context, id);
                                // A contact without a photo ends the stream with onError rather
                                // than an empty completion, so subscribers have to treat that
                                // error as a normal outcome.
                                if (bmp != null) {
                                    //Adding new pic
                                    emitter.onNext(bmp);
                                    emitter.onComplete();
                                    return;
                                } else {
                                    emitter.onError(new VolleyError("no photo"));
                                    return;
                                }
                            }
                            cursor.close();
                            emitter.onError(new VolleyError("not found"));
                        } catch (NumberFormatException | NullPointerException e) {
                            //Loading contact failed due to
                            emitter.onError(new VolleyError(e.getMessage()));
                            // Only these two exception types are wrapped here. Any other exception
                            // thrown inside subscribe is routed to onError by Observable.create.
                            return;
                        } finally {
                            cursor.close();
                        }
                    } else {
                        emitter.onError(new VolleyError("not found"));
                    }
                } else {
                    emitter.onError(new VolleyError("no context"));
                }
            }
        });
    }

    /**
     * No permission check is made here. The lookup string is passed both raw and parsed as a Uri,
     * and the result is one VcardDTO followed by completion. An exception from ContactEditModel or
     * fillFrom reaches subscribers as onError.
     */
    public Observable<VcardDTO> loadVcard(final Context context, final String lookup) {
        return Observable.create(new ObservableOnSubscribe<VcardDTO>() {
            @Override
            public void subscribe(ObservableEmitter<VcardDTO> emitter) throws Exception {
                Uri vcardUrl = Uri.parse(lookup);
                ContactEditModel editModel = new ContactEditModel(context, lookup, vcardUrl);
                VcardDTO vcardDTO = new VcardDTO();
                vcardDTO.fillFrom(editModel);
                emitter.onNext(vcardDTO);
                emitter.onComplete();
            }
        });

    }

    public Observable<ContactsDTO> loadContacts(final Context context, final String filterText) {
        return Observable.create(new ObservableOnSubscribe<ContactsDTO>() {
            @Override
            public void subscribe(ObservableEmitter<ContactsDTO> emitter) throws Exception {
                // A null, empty or one-character filter, or missing contacts permission, yields
                // one empty ContactsDTO without touching the provider. For example, "a" returns
                // empty, while "an" runs the search.
                if (TextUtils.isEmpty(filterText) || filterText.length() < 2 || !PermissionManager.getInstance().hasContactsPermissions(context)) {
                    //Invalid search
                    emitter.onNext(new ContactsDTO());
                    emitter.onComplete();
                    return;
                }
                ContentResolver cr = context.getContentResolver();
                // initialize runs on every subscription with the current context's resolver, and
                // it must come before queryContacts, which takes only the filter text.
                ContactsRepository.getInstance().initialize(cr);
                //Searching for contacts matching
                Cursor cursor = ContactsRepository.getInstance().queryContacts(filterText);
                List<ContactDTO> list = new ArrayList<>();

                if (cursor != null) {
                    try {
                        // Each matching contact is joined with its data rows. The contact is added
                        // at most once, built from its first data row, because containsId rejects
                        // ids already in the list.
                        while (cursor.moveToNext()) {
                            Cursor phones = ContactsRepository.getInstance().queryContactData(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                            if (phones != null) {
                                try {
                                    while (phones.moveToNext()) {
                                        // containsId scans the whole list on each data row, so the
                                        // work grows with the number of results already collected.
                                        if (!containsId(list, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)).trim())) {
                                            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)).trim();
                                            // isFavorite is consulted only while syncing is
                                            // enabled. A skipped favourite never enters the list,
                                            // so this check repeats for each of its data rows.
                                            boolean favorite = isSyncEnabled() && ContactsRepository.getInstance().isFavorite(id);
                                            if (!favorite) {
                                                ContactDTO contact = new ContactDTO();
                                                contact.setType("LOCAL");
                                                contact.setId(id);
                                                contact.lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                                                String combinedName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                                combinedName = combinedName == null ? null : combinedName.trim();

                                                // This structured-name query runs for every contact
                                                // added. When a display name exists, the cursor is
                                                // closed unread.
                                                Cursor cNames = cr.query(ContactsContract.Data.CONTENT_URI, null,
                                                        ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE
                                                                + " = ?", new String[] { cursor.getString(cursor.getColumnIndex("_id")),
                                                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                                                        null);

                                                if (TextUtils.isEmpty(combinedName)) {
                                                    if (cNames != null) {
                                                        try {
                                                            // Each structured-name row overwrites the previous
                                                            // one, so when there are several rows, the given and
                                                            // family names of the last row win.
                                                            while (cNames.moveToNext()) {
                                                                String first = cNames.getString(cNames
                                                                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                                                String last = cNames.getString(cNames
                                                                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                                                                contact.setFirstname(first);
                                                                contact.setLastname(last);
                                                            }
                                                        } finally {
                                                            cNames.close();
                                                        }
                                                    }
                                                } else {
                                                    if (cNames != null) {
                                                        cNames.close();
                                                    }
                                                    // A non-empty display name goes whole into
                                                    // firstname, and lastname stays unset.
                                                    contact.setFirstname(combinedName);
                                                }

                                                // The number comes from the current data row only.
                                                // If that row's NUMBER is null, the preferred number
                                                // stays unset.
                                                if (phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) != null) {
                                                    contact.setPreferredNumber(DateFormatter.formatNumber(phones.getString(phones
                                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                                                }
                                                list.add(contact);
                                            }
                                        }

                                    }
                                } finally {
                                    phones.close();
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    emitter.onNext(new ContactsDTO());
                    emitter.onComplete();
                }
                // The result is one ContactsDTO wrapping the list, which is empty when rows
                // matched but none qualified.
                ContactsDTO contacts = new ContactsDTO();
                contacts.setContact(list);
                emitter.onNext(contacts);
                emitter.onComplete();
            }
        });
    }

    /**
     * Returns true at the first stored contact whose id equals the given one, using a
     * case-sensitive equals. Callers pass the trimmed id.
     */
    private boolean containsId(List<ContactDTO> set, String id) {
        for (ContactDTO contactDTO : set) {
            if (contactDTO.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Syncing counts as enabled if either the favourites mode or the all-contacts mode is active.
     */
    private boolean isSyncEnabled() {
        return ContactsSyncUtil.Companion.isSyncingFavorites() || ContactsSyncUtil.Companion.isSyncingAllContacts();
    }

}
