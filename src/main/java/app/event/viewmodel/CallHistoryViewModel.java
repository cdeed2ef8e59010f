/*
 * Keeps a cursor over the message rows of one session from ContactsProvider.IMMESSAGES_URI and
 * republishes a fresh cursor through LiveData each time the provider reports a change under that
 * URI. The observer is registered in the constructor and removed in onCleared. setSessionId must
 * be called before reloadCursor, because the query binds the stored id as its only selection
 * argument.
 */
package app.event.viewmodel;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import logging.Logger2;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

public class CallHistoryViewModel extends AndroidViewModel {


    /**
     * The query returns only these columns, so a reader that needs any other column must add it
     * here.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "cid",
            "mId",
            "mData",
            "time",
            "mType",
            "isRead",
    };

    private String sessionId;
    private Handler handler = new Handler(Looper.getMainLooper());
    private MutableLiveData<Cursor> cursorLiveData;

    /**
     * Its callbacks arrive on the main-looper handler, and each change reruns the query for
     * whatever sessionId is stored at that moment.
     */
    private ContentObserver observer = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger2.debug("dbg", "onChange Called for contentresolver URI");
            EvrizoApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    reloadCursor();
                }
            });
        }
    };

    public CallHistoryViewModel(Application application) {
        super(application);
        cursorLiveData = new MutableLiveData<>();
        // Passing true also reports changes to URIs below IMMESSAGES_URI, so a change to any
        // descendant URI triggers a reload too.
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.IMMESSAGES_URI, true, observer);
    }


    @Override
    protected void onCleared() {
        super.onCleared();
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(observer);
    }

    public MutableLiveData<Cursor> getCursor(){
        return cursorLiveData;
    }

    /**
     * postValue lets this run on any thread; if several cursors are posted before the main thread
     * runs, LiveData delivers only the last one.
     */
    public void reloadCursor(){
        String where = "session = ?";
        String[] selectionArgs = new String[]{sessionId};
        String order = "time";
        ContentResolver resolver = EvrizoApplication.getInstance().getContentResolver();
        Cursor cursor = resolver.query(ContactsProvider.IMMESSAGES_URI,
                PROJECTION,
                where,
                selectionArgs,
                order);
        cursorLiveData.postValue(cursor);
    }

    /**
     * Only stores the id; nothing is queried until reloadCursor runs.
     */
    public void setSessionId(String id){
        this.sessionId = id;
    }
}
