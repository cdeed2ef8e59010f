/*
 * Looks up a caller in the device contacts and in the app's history provider, using a "number" or
 * "name" taken from the Bundle given to setArguments. setArguments must be called before any
 * getter or queryContacts, because they all read that Bundle. The constructor creates both
 * LiveData objects and registers an observer on the history URI. That observer re-runs
 * queryContacts on the main thread and is unregistered in onCleared.
 */
package app.event.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

public class ContactLookupViewModel extends AndroidViewModel {

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Any change under the history URI, including descendant URIs, re-runs the history query and
     * posts a fresh cursor to nameLookupResult.
     */
    private ContentObserver contactsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            EvrizoApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    queryContacts();
                }
            });
        }
    };

    /**
     * Holds the "number" and "name" string extras; the number takes priority in queryContacts.
     */
    private Bundle arguments;

    private MutableLiveData<Cursor> phoneLookupResult;
    private MutableLiveData<Cursor> nameLookupResult;

    public ContactLookupViewModel(Application application) {
        super(application);
        phoneLookupResult = new MutableLiveData<>();
        nameLookupResult = new MutableLiveData<>();
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.HISTORY_URI, true, contactsObserver);
    }

    /**
     * Each call replaces the field with a new LiveData, so only the object returned by this call
     * receives the result. With no number, the returned LiveData never gets a value.
     */
    public MutableLiveData<Cursor> getPhoneLookup() {
        phoneLookupResult = new MutableLiveData<>();
        // Uri.encode returns null for a missing number.
        if (Uri.encode(arguments.getString("number")) != null &&
                Uri.encode(arguments.getString("number")).length() != 0) {
            // The encoded number is appended to the PhoneLookup filter URI, which matches device
            // contacts by phone number.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(arguments.getString("number")));
            Cursor c = EvrizoApplication
                    .getInstance()
                    .getContentResolver()
                    .query(uri,
                            null, null, null, null);
            phoneLookupResult.postValue(c);
        }
        return phoneLookupResult;
    }

    /**
     * The constructor already created the field, so this returns the shared LiveData that the
     * observer and queryContacts post to.
     */
    public MutableLiveData<Cursor> getNameLookup() {
        if (nameLookupResult == null)
            queryContacts();
        return nameLookupResult;
    }

    // Loads the history by number, or by display name when no number is given.
    public void queryContacts() {
        // Grants a persistable URI permission on the history URI to the app's own package before
        // querying.
        EvrizoApplication.getInstance().grantUriPermission(EvrizoApplication.getInstance().getPackageName(),
                ContactsProvider.HISTORY_URI, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (Uri.encode(arguments.getString("number")) != null &&
                Uri.encode(arguments.getString("number")).length() != 0) {
            // The selection compares against the raw number, not the encoded form used in the
            // emptiness check; matches come newest first by startTime.
            Cursor c = EvrizoApplication
                    .getInstance()
                    .getContentResolver()
                    .query(ContactsProvider.HISTORY_URI,
                            null,
                            "number = ?",
                            new String[]{arguments.getString("number")}, "startTime desc");
            nameLookupResult.postValue(c);
        } else {
            // Without a number, history rows are matched by an exact displayName equal to "name",
            // also newest first.
            Cursor c = EvrizoApplication
                    .getInstance()
                    .getContentResolver()
                    .query(ContactsProvider.HISTORY_URI,
                            null,
                            "displayName = ?",
                            new String[]{arguments.getString("name")}, "startTime desc");
            nameLookupResult.postValue(c);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }
}
