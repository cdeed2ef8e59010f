package app.event.viewmodel;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evrizo.mobile.android.ChatsManager;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.CommunicationHistoryProvider;
import com.evrizo.mobile.android.providers.ContactsProvider;

import logging.Logger2;

/**
 * Each badge LiveData is created by its getter. The query methods, including those run by the
 * observers, need that getter to have been called first.
 */
public class CallLogViewModel extends AndroidViewModel {

    private MutableLiveData<Cursor> missedCallBadges;
    private MutableLiveData<Cursor> voicemailBadges;
    private MutableLiveData<Cursor> imSessionBadges;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read once in the constructor. A later change to the menu does not change which missed-call
     * query the observer runs.
     */
    private boolean voicemailEnabled;

    private ContentObserver callLogObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            Logger2.debug("amk", "onChange Called for callLogObserver!!!!!!11");
            // The observer already runs on the main handler; posting defers both requeries until
            // after the current notification.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    queryMissedCalls(voicemailEnabled);
                    queryVoicemailBadges();
                }
            });
        }
    };

    private ContentObserver imSessionObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            Logger2.debug("amk", "onChange Called for imSessionObserver!!!!!!11");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    queryImSessionBadges();
                }
            });
        }
    };

    public CallLogViewModel(Application application) {
        super(application);
        voicemailEnabled = MenuSettingsLoader.getInstance().isMenuItemVisible("menu_voicemail",
                EvrizoApplication.getInstance().getApplicationContext());
        Logger2.debug("amk", "Going to register callLogObserver !!!!!");
        // Passing true also delivers changes to descendant URIs. Both observers stay registered
        // until onCleared.
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(CommunicationHistoryProvider.HISTORY_URI, true, callLogObserver);
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(ContactsProvider.IMMESSAGES_URI, true, imSessionObserver);
    }

    // Unseen voicemails count as missed calls only while the voicemail menu is hidden.
    public void queryMissedCalls(boolean voicemailEnabled) {
        Cursor cursorMissedCall = null;
        if (voicemailEnabled)
            cursorMissedCall =  EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.HISTORY_URI, new String[] { "itemId" },
                "(itemType = 'MISSED_CALL' AND isSeen = 'false' AND hidden = 0 )",
                null, null);
        else
            cursorMissedCall =  EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.HISTORY_URI,
                new String[] { "itemId" },
                                                                                                   "(itemType = 'MISSED_CALL' AND isSeen = 'false' AND hidden = 0 ) OR (itemType = 'VOICEMAIL' AND data5 = 'false')",
                                                                                           null, null);
        missedCallBadges.postValue(cursorMissedCall);
    }

    // Groups the unread incoming messages of active sessions by conversation id.
    public void queryImSessionBadges() {
        Logger2.debug("amk", "fetchImSessionBadges Called");
        // The selection ends with ") GROUP BY ( cid", which is balanced against the parentheses
        // the provider puts around a selection. Changing the parentheses breaks the query. The
        // result is one row per cid, so the row count equals the number of conversations.
        Cursor cursorNewIm =  EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.IMMESSAGES_URI, new String[] { "cid" }, "isRead = 1 AND mType = '" + ChatsManager.MessageType.INCOMING_MESSAGE +
                                                                                                 "' AND cid IN (SELECT cid FROM imsessions WHERE active=1)) GROUP BY ( cid", null, null);
        imSessionBadges.postValue(cursorNewIm);
    }

    public void queryVoicemailBadges() {
        Cursor cursorVoicemails =  EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.HISTORY_URI, new String[] { "itemId" },
                                                                                                     "(itemType = 'VOICEMAIL' AND data5 = 'false')",
                                                                                                     null, null);
        voicemailBadges.postValue(cursorVoicemails);
    }

    public MutableLiveData<Cursor> getMissedCallBadges() {
        if (missedCallBadges == null) {
            missedCallBadges = new MutableLiveData<>();
            queryMissedCalls(voicemailEnabled);
        }
        return missedCallBadges;
    }

    public MutableLiveData<Cursor> getImSessionBadges() {
        if (imSessionBadges == null) {
            imSessionBadges = new MutableLiveData<>();
            queryImSessionBadges();
        }
        return imSessionBadges;
    }

    public MutableLiveData<Cursor> getVoicemailBadges() {
        if (voicemailBadges == null) {
            voicemailBadges = new MutableLiveData<>();
            queryVoicemailBadges();
        }
        return voicemailBadges;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Logger2.debug("amk", "Going to unRegister callLogObserver !!!!!");
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(callLogObserver);
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(imSessionObserver);
    }

}
