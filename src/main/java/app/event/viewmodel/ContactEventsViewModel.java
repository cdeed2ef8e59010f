/*
 * Shows a contact's event history as a Cursor in LiveData and reloads it whenever the history
 * table changes. The constructor registers a content observer on the history URI, and onCleared
 * unregisters it. getEvents creates the LiveData on first use and runs the first query. Each later
 * change notification reruns the query with the Bundle last given to setArguments. The query keeps
 * rows whose contactId matches the bundle's "contact.id", newest start time first.
 */
package app.event.viewmodel;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

import logging.Logger2;

public class ContactEventsViewModel extends AndroidViewModel {
    private MutableLiveData<Cursor> contactsCursor;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Bundle arguments;

    /**
     * The observer is built on a main-looper handler, so notifications arrive on the main thread.
     * Each one reruns the query with whatever arguments were set last.
     */
    private ContentObserver contactsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger2.log("amk", "onChange Called for " + uri.toString());
            EvrizoApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadContactEvents(arguments);
                }
            });
        }
    };

    public ContactEventsViewModel(Application application) {
        super(application);
        // The true flag also reports changes to URIs below the history URI. The registration lasts
        // until onCleared removes it.
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.HISTORY_URI, true, contactsObserver);
    }

    public void loadContactEvents(Bundle arguments) {
        // With no arguments, for example before setArguments is called, nothing is queried and the
        // LiveData keeps its last value.
        if (arguments == null) return;
        String contactId = arguments.getString("contact.id");
        String filterClause = "contactId = ?";
        Cursor snapshot = EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.HISTORY_URI, null, filterClause,
                new String[]{contactId}, "startTime desc");
        // postValue hands the cursor to observers on the main thread, so this step works from any
        // thread.
        contactsCursor.postValue(snapshot);
    }

    public MutableLiveData<Cursor> getEvents() {
        // The LiveData is created lazily, so the first query runs only when a caller first asks
        // for the events. Later calls return the same instance.
        if (contactsCursor == null) {
            contactsCursor = new MutableLiveData<>();
            loadContactEvents(arguments);
        }
        return contactsCursor;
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
