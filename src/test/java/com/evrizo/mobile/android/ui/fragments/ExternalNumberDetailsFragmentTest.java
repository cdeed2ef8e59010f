/*
 * Checks that a history row for a number with no matching contact opens that number's details. The
 * class starts one fake telephony server with a user and three history items: two for one number
 * and one for another. The test points contact lookups at a provider that has no rows, opens the
 * main screen as that user and taps the first history row. It then checks the details title and
 * log rows, leaves for the contacts screen and comes back. Settings are cleared after each test.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;


/**
 * A history row of a number that is in no directory opens that number's details: the number
 * as its title and every log entry of that number.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class ExternalNumberDetailsFragmentTest {

    /**
     * The address formed from the user "lars" at "example.org"; every history item is filed under
     * it.
     */
    private static final String OWNER = "lars@example.org";
    /**
     * Started once for the whole class and shared by its tests.
     */
    private static TelephonyServer server;

    /** The device's address book, without a contact for the number. */
    public static class EmptyAddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Declares the contact columns but holds no rows, so any contact query finds nothing
            // and the details can only show the bare number.
            return new MatrixCursor(new String[] {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI, "number"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @BeforeClass
    public static void startServer() {
        // Both calls of +3224447777 are newer than the other number's call, so with newest first
        // the missed call is history row 0.
        server = TelephonyServer.start();
        server.addUser("lars", "example.org", "Lars Jacobs", "+3225550301");
        server.addHistoryItem(OWNER, "MISSED_CALL", "", "+3224447777", "", "2026-12-15T08:00:00Z", 0, null, null);
        // A length of 125 seconds, which the details show as 2 min 5 s.
        server.addHistoryItem(OWNER, "INCOMING_CALL", "", "+3224447777", "", "2026-12-14T08:00:00Z", 125, null, null);
        server.addHistoryItem(OWNER, "OUTGOING_CALL", "", "+3224448888", "", "2026-12-13T08:00:00Z", 10, null, null);
    }

    @After
    public void signOut() {
        // AppSettings is a process singleton, so the next test would otherwise start signed in
        // with this account.
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void historyRowOpensTheNumbersDetails() throws Exception {
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Sends queries for the ContactsContract authority to EmptyAddressBook.
        Robolectric.setupContentProvider(EmptyAddressBook.class, ContactsContract.AUTHORITY);
        MainFragmentActivity main = MainScreen.open(server, "lars");
        RecyclerView list = CallLogFragmentTest.history(main);
        // Waits for all three history items and a laid-out first row before tapping it.
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 3 && MainScreen.row(list, 0) != null);

        // The missed call's row opens the details of its number.
        MainScreen.row(list, 0).performClick();
        // Three children means the header plus the two calls of this number; the other number's
        // call must not appear.
        MainScreen.waitFor(() -> main.findViewById(R.id.log_root_layout) != null
                && ((ViewGroup) main.findViewById(R.id.log_root_layout)).getChildCount() == 3);
        assertEquals("+3224447777", ((TextView) main.findViewById(R.id.detail_header_name)).getText().toString());
        ViewGroup log = main.findViewById(R.id.log_root_layout);
        // A header, then both calls of this number (not the other number's), newest first, with the call's length.
        assertEquals(main.getString(R.string.tab_title_log), ((TextView) log.getChildAt(0).findViewById(R.id.TextView01)).getText().toString());
        assertEquals("+3224447777", ((TextView) log.getChildAt(1).findViewById(R.id.details_comhist_list_item_number)).getText().toString());
        // The missed call has length 0 and shows an empty duration.
        assertEquals("", ((TextView) log.getChildAt(1).findViewById(R.id.details_comhist_list_item_duration)).getText().toString());
        // 125 s splits into 2 minutes and 5 seconds, passed as longs to the format string.
        assertEquals(String.format(main.getString(R.string.call_duration_min_sec), 2L, 5L),
                ((TextView) log.getChildAt(2).findViewById(R.id.details_comhist_list_item_duration)).getText().toString());

        // Another screen, then back: the details show the whole log again.
        shadowOf(main).clickMenuItem(R.id.menu_contacts);
        // The log layout disappearing shows the details screen was replaced by contacts.
        MainScreen.waitFor(() -> main.findViewById(R.id.log_root_layout) == null);
        main.onBackPressed();
        // Back navigation must rebuild all three children, not an empty log.
        MainScreen.waitFor(() -> main.findViewById(R.id.log_root_layout) != null
                && ((ViewGroup) main.findViewById(R.id.log_root_layout)).getChildCount() == 3);
    }
}
