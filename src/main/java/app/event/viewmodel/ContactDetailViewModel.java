/*
 * Loads the user's own contact details and presence from the app's contacts provider into cursor
 * LiveData, stores the user's avatar images, and re-queries when the provider reports changes. The
 * two LiveData fields are created by their getters, which also run the first query, and the query
 * methods post into those fields. So getContactDetails and getPresence have to be called before
 * queryContactDetails, reload or queryPresence. registerObservers watches one of two detail URIs,
 * chosen by the directory-fields feature flag, plus the presence URI. Each observer posts a
 * re-query to the main-thread handler, and onCleared unregisters all three observers.
 */
package app.event.viewmodel;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.io.ByteArrayOutputStream;

import imaging.BitmapUtils;
import logging.Logger2;

public class ContactDetailViewModel extends AndroidViewModel {

    /**
     * Main-looper handler shared by the three observers: onChange is delivered through it, and
     * each observer posts its reload back onto it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Watches the full personal-details URI and re-queries with fields set to true, so local
     * fields are included.
     */
    private ContentObserver contactDetailObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            Logger2.debug("amk", "onChange Called for contactDetailObserver");
            handler.post(() -> reloadContactDetails());
        }

        private void reloadContactDetails() {
            queryContactDetails(true);
        }
    };

    /**
     * Watches the no-fields details URI and re-queries with fields set to false; registerObservers
     * registers only one of this observer and the previous one.
     */
    private ContentObserver contactDetailNoFieldObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger2.debug("amk", "onChange Called for contactDetailNoFieldObserver");
            handler.post(() -> reloadContactDetailsNoFields());
        }

        private void reloadContactDetailsNoFields() {
            queryContactDetails(false);
        }
    };

    /**
     * Watches the presence URI and re-runs queryPresence on every change.
     */
    private ContentObserver presenceObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger2.debug("amk", "onChange Called for presenceObserver");
            handler.post(() -> reloadPresence());
        }

        private void reloadPresence() {
            queryPresence();
        }
    };

    /**
     * Both query variants post into this one LiveData, so its observers see the result of
     * whichever query ran last.
     */
    private MutableLiveData<Cursor> contactDetails;
    private MutableLiveData<Cursor> presence;
    /**
     * Which rows reload() queries: with local fields (the fields stored on the phone) or without
     * them (when the directory serves the fields).
     */
    private boolean useLocalFields;

    public ContactDetailViewModel(Application application) {
        super(application);
    }

    // Stores a thumbnail and a larger avatar image for the own contact.
    public void saveAvatar(byte[] data) {
        // The image row is keyed by the user's address, stored as cid and also appended to the
        // image URI.
        final String myaddress = AppSettings.getInstance().getUserAddress();
        Bitmap myBitmap = null;
        ContentValues values = new ContentValues();
        values.put("cid", myaddress);

        try {
            // If the data cannot be decoded or scaled, nothing is stored.
            Bitmap bit = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The thumbnail takes its width and height from dimension resources and is scaled
            // without filtering; a null bitmap from a failed decode throws here and ends the
            // method before anything is written.
            myBitmap = Bitmap.createScaledBitmap(bit, EvrizoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.contact_thumbnail),
                                                 EvrizoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.contact_thumbnail_height), false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 100 is the highest setting; the compressed bytes replace the data
            // array, so the caller's array is no longer referenced.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            data = stream.toByteArray();
            values.put("thumb", data);
        } catch (Exception e) {
            return;
        }

        try {
            // The larger avatar is built from the already scaled thumbnail bitmap, not from the
            // original bytes; if this stage throws, the row is still written with thumb only,
            // without data or type.
            myBitmap = BitmapUtils.resize(myBitmap, 240, 320);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            data = stream.toByteArray();
            values.put("data", data);
            values.put("type", "avatar");
        } catch (Exception e) {
        }

        // Update first, then insert when no row matched, so repeated saves for the same address
        // reuse one row.
        int rows = EvrizoApplication.getInstance().getContentResolver().update(
                                                                                      Uri.withAppendedPath(ContactsProvider.IMAGE_URI, myaddress), values,
                                                                                      null,
                                                                                      null);

        if (rows <= 0) {
            EvrizoApplication.getInstance().getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, myaddress),
                                                                                        values);
        }
        // Both detail URIs are notified, so whichever detail observer registerObservers chose
        // receives the change and reloads.
        EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
        EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI, null);
    }

    /**
     * The selection matches rows for the user's address and rows whose cid is null; fields chooses
     * between the URI with local fields and the one without them.
     */
    public void queryContactDetails(boolean fields) {
        Cursor c;
        if (fields)
            c = EvrizoApplication
                    .getInstance()
                    .getContentResolver()
                    .query(ContactsProvider.PERSONAL_DETAILS_URI,
                            null,
                            "cid = ? OR cid IS NULL",
                            new String[] { AppSettings.getInstance().getUserAddress() },
                            null);
        else
            c = EvrizoApplication
                    .getInstance()
                    .getContentResolver()
                    .query(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI,
                            null,
                            "cid = ? OR cid IS NULL",
                            new String[] { AppSettings.getInstance().getUserAddress() },
                            null);
        // postValue lets this run on any thread, and the cursor is delivered on the main thread.
        contactDetails.postValue(c);
    }

    public void setUseLocalFields(boolean useLocalFields) {
        this.useLocalFields = useLocalFields;
    }

    /**
     * useLocalFields is false until setUseLocalFields is called, so by default this reloads from
     * the no-fields URI.
     */
    public void reload() {
        queryContactDetails(useLocalFields);
    }

    /**
     * Queries the whole presence URI with no selection, sort order or projection.
     */
    public void queryPresence() {
        Cursor c = EvrizoApplication
                .getInstance()
                .getContentResolver()
                .query(ContactsProvider.PERSONAL_PRESENCE_URI,
                        null,
                        null,
                        null,
                        null);
        presence.postValue(c);
    }

    /**
     * Only the first call queries, and its fields argument picks the variant; later calls return
     * the same LiveData and ignore fields.
     */
    public MutableLiveData<Cursor> getContactDetails(boolean fields) {
        if (contactDetails == null) {
            contactDetails = new MutableLiveData<>();
            queryContactDetails(fields);
        }
        return contactDetails;
    }

    public MutableLiveData<Cursor> getPresence() {
        if (presence == null) {
            presence = new MutableLiveData<>();
            queryPresence();
        }
        return presence;
    }

    /**
     * The flag defaults to false when unset, which selects the full details URI;
     * notifyForDescendants is true, so changes on child URIs such as appended ids also trigger a
     * reload.
     */
    public void registerObservers() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDirectoryFields, false)) {
            EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI, true, contactDetailNoFieldObserver);
        } else {
            EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.PERSONAL_DETAILS_URI, true, contactDetailObserver);
        }
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.PERSONAL_PRESENCE_URI, true, presenceObserver);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(contactDetailObserver);
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(contactDetailNoFieldObserver);
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(presenceObserver);
    }

}
