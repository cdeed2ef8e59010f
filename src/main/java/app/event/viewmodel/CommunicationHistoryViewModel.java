/*
 * Loads communication history entries from ContactsProvider in a TaskRunner task and publishes
 * them as a list of CommunicationEntry through LiveData. getItems must run first to create the
 * LiveData, because loadItems returns early without it. A uri type, taken from the bundle or the
 * uriType field, picks the content URI and the extra filter on hidden or voicemail rows. A
 * contact_id in the bundle limits the rows to one contact. While registerObserver is in effect,
 * each change under CommunicationHistoryProvider.HISTORY_URI reruns loadItems with the stored
 * arguments.
 */
package app.event.viewmodel;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import tasks.TaskRunner;
import logging.Logger2;
import app.rooms.CommunicationEntry;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.CommunicationHistoryProvider;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.ArrayList;

public class CommunicationHistoryViewModel extends AndroidViewModel {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MutableLiveData<ArrayList<CommunicationEntry>> listLiveData;
    /**
     * The bundle the observer reloads with; without setArguments, reloads fall back to the uriType
     * field and apply no contact filter.
     */
    private Bundle arguments;
    private int uriType;
    /**
     * Read only by uri type 21, to choose which voicemail or inbox URI to query.
     */
    private boolean contactMode = false;
    private final ContentObserver observer = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger2.debug("ComHistListFragmentViewModel","onChange Called for *!*!*!*!*!*"+uri.toString());
            // Reads arguments at run time, so a later setArguments changes what the next change
            // reloads.
            EvrizoApplication.runOnMainThread(() -> loadItems(arguments));
        }
    };


    public CommunicationHistoryViewModel(Application application) {
        super(application);
    }

    /**
     * Turns each row into a CommunicationEntry and closes the cursor on every path. An empty
     * cursor is closed and gives an empty list. A null cursor also gives an empty list, because
     * the do-while body skips it and the loop then stops.
     */
    private ArrayList<CommunicationEntry> mapCursorToItems(Cursor cursor) {
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return new ArrayList<>();
        }
        ArrayList<CommunicationEntry> communicationEntryList = new ArrayList<>();
        try {
            do {
                if (cursor != null) {
                    CommunicationEntry communicationEntry = new CommunicationEntry();
                    communicationEntry.setItemId(DateFormatter.getColumnValue(cursor, "itemId"));
                    // valueOf throws for any itemType text that is not a ContactType constant
                    // name; the exception leaves this method, though finally still closes the
                    // cursor.
                    communicationEntry.setItemType(CommunicationEntry.ContactType.valueOf(DateFormatter.getColumnValue(cursor, "itemType")));
                    communicationEntry.setContactId(DateFormatter.getColumnValue(cursor, "contactId"));
                    communicationEntry.setCallItemId(DateFormatter.getColumnValue(cursor, "data2"));
                    communicationEntry.setCallbackUrl(DateFormatter.getColumnValue(cursor, "data6"));
                    communicationEntry.setSeen("true".equals(DateFormatter.getColumnValue(cursor, "isSeen")));
                    String displayName = DateFormatter.getColumnValue(cursor, "displayName");
                    // Rows with no name, or with the literal text null, show their number as the
                    // display name.
                    if (TextUtils.isEmpty(displayName) || TextUtils.equals("null", displayName)) {
                        communicationEntry.setDisplayName(DateFormatter.getColumnValue(cursor, "number"));
                    } else {
                        communicationEntry.setDisplayName(displayName);
                    }
                    communicationEntry.setNumber(DateFormatter.getColumnValue(cursor, "number"));
                    communicationEntry.setActId(DateFormatter.getColumnValue(cursor, "act_id"));

                    String col = DateFormatter.getColumnValue(cursor, "incall");
                    // Only the exact text 1 counts as true; 0, empty text or null all give false.
                    boolean inCall = "1".equals(col);

                    communicationEntry.setInCall(inCall);

                    col = DateFormatter.getColumnValue(cursor, "avail");
                    boolean available = "1".equals(col);

                    communicationEntry.setAvailable(available);
                    communicationEntry.setStartTime(DateFormatter.getColumnValue(cursor, "startTime"));
                    communicationEntry.setStreamUrl(DateFormatter.getColumnValue(cursor, "data4"));

                    // Capabilities are matched by substring, so caps text such as SMS,MESSAGE sets
                    // both flags, and any text that contains MESSAGE counts as messaging capable.
                    String capString = DateFormatter.getColumnValue(cursor, "caps");
                    if (!TextUtils.isEmpty(capString)) {
                        boolean isMessageCapable = capString.contains("MESSAGE");
                        communicationEntry.setMessagingCapable(isMessageCapable);
                        boolean isSmsCapable = capString.contains("SMS");
                        communicationEntry.setSmsCapable(isSmsCapable);
                    } else {
                        communicationEntry.setMessagingCapable(false);
                        communicationEntry.setSmsCapable(false);
                    }

                    String collabString = DateFormatter.getColumnValue(cursor, "collaboration");
                    // Full and partial flags are set true only when collaboration is 1 and caps
                    // contains the matching name. In this branch a missing name leaves its flag
                    // unset, while the else branch sets both false.
                    if (!TextUtils.isEmpty(collabString) && TextUtils.equals("1", collabString)) {
                        communicationEntry.setCollaboration(true);
                        capString = DateFormatter.getColumnValue(cursor, "caps");
                        if (!TextUtils.isEmpty(capString)) {
                            boolean isFullCollabCapable = capString.contains("FULL_COLLABORATION");
                            if (isFullCollabCapable) {
                                communicationEntry.setFullCollaboration(true);
                            }
                            boolean isPartialCollabCapable = capString.contains("PARTIAL_COLLABORATION");
                            if (isPartialCollabCapable) {
                                communicationEntry.setPartialCollaboration(true);
                            }
                        }
                    } else {
                        communicationEntry.setFullCollaboration(false);
                        communicationEntry.setPartialCollaboration(false);
                    }
                    // parseBoolean gives true only for the text true in any letter case; null
                    // gives false.
                    communicationEntry.setListened(Boolean.parseBoolean(DateFormatter.getColumnValue(cursor, "data5")));
                    communicationEntryList.add(communicationEntry);
                }
            } while (cursor != null && cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return communicationEntryList;
    }


    /**
     * The work runs in a Runnable handed to TaskRunner, and results go out through postValue,
     * which works from any thread.
     */
    private synchronized void queryItems(final int uriType, final String selection, final String[] selectionArgs) {

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                String where = selection;

                String[] selectionArg = selectionArgs;
                // Types 20 and 21 have their own branches, and every other value takes default.
                // The order of case labels does not matter, so 21 is reached directly even though
                // its label follows default.
                switch (uriType) {
                    // missed calls
                    case 20:
                        // The else below belongs to the inner if, so the hidden filter is added
                        // only when the voicemail menu is hidden. With where set to contactId = ?
                        // it becomes contactId = ? AND hidden is not '1'.
                        if (!MenuSettingsLoader.getInstance().isMenuItemVisible("menu_voicemail", EvrizoApplication.getInstance()))
                            if (!TextUtils.isEmpty(where))
                                where += " AND hidden is not '1'";
                            else
                                where = "hidden is not '1'";
                        Cursor mCursor = EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.MISSED_CALLS_URI, null, where, selectionArg, null);
                        ArrayList<CommunicationEntry> items = mapCursorToItems(mCursor);
                        listLiveData.postValue(items);

                        break;

                    default:

                        if (MenuSettingsLoader.getInstance().isMenuItemVisible("menu_voicemail", EvrizoApplication.getInstance())) {
                            // leave voicemail entries out
                            if (TextUtils.isEmpty(where)) {
                                where = "itemType NOT IN ('VOICEMAIL')";
                            } else {
                                where += " AND itemType NOT IN ('VOICEMAIL')";
                            }

                        } else if (TextUtils.isEmpty(where)) {
                            // otherwise leave hidden entries out
                            where = "hidden is not '1'";
                        } else {
                            where += " AND hidden is not '1'";
                        }

                        //Query Database
                        Cursor cursor = EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.HISTORY_URI, null, where, selectionArg, null);

                        //Parse and display
                        listLiveData.postValue(mapCursorToItems(cursor));
                        break;
                    // voicemail
                    case 21:

                        // in contact mode query the voicemails
                        if (contactMode){
                            // Contact mode reads voicemails only. Otherwise it reads the inbox,
                            // without voicemail while the voicemail menu shows them apart.
                            cursor = EvrizoApplication.getInstance().getContentResolver().query(
                                    ContactsProvider.VOICEMAILS_URI, null, where, selectionArg, null
                            );
                        }

                        // voicemail menu visible
                        else if (MenuSettingsLoader.getInstance().isMenuItemVisible("menu_voicemail", EvrizoApplication.getInstance())){
                            cursor = EvrizoApplication.getInstance().getContentResolver().
                                    query(ContactsProvider.INBOX_NO_VOICEMAIL_URI, null, where, selectionArg, null);
                        }

                        // voicemail menu not visible
                        else{
                            cursor = EvrizoApplication.getInstance().getContentResolver().
                                    query(ContactsProvider.INBOX_URI, null, where, selectionArg, null);
                        }

                        // Each of the three branches above assigns cursor before this point.
                        // Unlike type 20 and default, type 21 adds no hidden or voicemail filter,
                        // so only the contact selection applies, if there is one.
                        items = mapCursorToItems(cursor);
                        listLiveData.postValue(items);
                        break;
                }

            }
        });
    }

    /**
     * Builds the query from the bundle and hands it to queryItems. For example, a bundle with
     * uri_type 21 and contact_id 42 gives queryItems(21, contactId = ?, [42]); a null bundle gives
     * the uriType field and no selection.
     */
    public synchronized void loadItems(Bundle parentBundle) {
        Logger2.debug("callLog","Fetch com hist log called");

        // Without getItems there is nothing to post into, so nothing is queried.
        if (listLiveData == null)
            return;

        String selection = null;

        Bundle bundle = parentBundle;
        String[] selectionArgs = null;
        int lType = uriType;

        if (bundle != null) {
            if (bundle.containsKey("uri_type")) {
                lType = bundle.getInt("uri_type");

            }

            if (bundle.containsKey("contact_id")) {
                selection = "contactId = ?";
                selectionArgs = new String[]{bundle.getString("contact_id")};
            }
        }
        queryItems(lType, selection, selectionArgs);
    }

    /**
     * args is not used; the LiveData is created on the first call and the same instance is
     * returned on every call.
     */
    public MutableLiveData<ArrayList<CommunicationEntry>> getItems(Bundle args) {
        if (listLiveData == null) {
            listLiveData = new MutableLiveData<>();
        }

        return listLiveData;
    }

    /**
     * Passing true makes changes to URIs under HISTORY_URI trigger reloads as well.
     */
    public void registerObserver(){
        EvrizoApplication.getInstance().getContentResolver().registerContentObserver(CommunicationHistoryProvider.HISTORY_URI, true, observer);
        Logger2.debug("ComHistListFragmentViewModel","observer set *!*!*!*!*!*");
    }

    public void unregisterObserver(){
        EvrizoApplication.getInstance().getContentResolver().unregisterContentObserver(observer);
        Logger2.debug("ComHistListFragmentViewModel","observer cleared *!*!*!*!*!*");
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removing the observer here stops reloads for a ViewModel that is being discarded.
        unregisterObserver();
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public void setUriType(int uriType) {
        this.uriType = uriType;
    }

    public void setContactMode(boolean contactMode) {
        this.contactMode = contactMode;
    }
}
