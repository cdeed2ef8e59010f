package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserConfigManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen's menu opens the contacts tab: the user's favourites from the directory; a
 * search lists the directory's matches; a row's context menu adds a match to the user's list on
 * the server, and another row's removes that contact; the list then shows the server's new list.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class ContactsListFragmentTest {

    private static final String OWNER = "nora@example.org";
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("nora", "example.org", "Nora Claes", "+3225550400");
        server.addUser("bram", "example.org", "Bram Wouters", "+3225550401");
        server.addUser("carla", "example.org", "Carla Maes", "+3225550402").capabilities.addAll(Arrays.asList("MESSAGE", "SMS"));
        server.addUser("dirk", "example.org", "Dirk Goossens", "+3225550403");
        server.listOf(OWNER).put("bram@example.org", "FAVORITE");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
    }

    /** The phone's address book with one contact, Carla at home, who has no company. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"_id"});
            if (uri.getPath().startsWith("/contacts/filter")) c.addRow(new Object[] {7, "Carla at home", "carla-home"});
            if (uri.getPath().startsWith("/data/phones")) c.addRow(new Object[] {"+3225559999", 1});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void listsFavouritesSearchesAndAddsFromARow() throws Exception {
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainFragmentActivity main = MainScreen.open(server, "nora");
        // The main screen's menu is built again once the mobile config is in.
        MainScreen.waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
        shadowOf(main).clickMenuItem(R.id.menu_contacts);
        MainScreen.waitFor(() -> main.findViewById(R.id.contacts_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.contacts_recyclerview);

        // Without a search only the favourites: Bram, then the list's footer.
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 0) != null);
        assertEquals("Bram Wouters", name(MainScreen.row(list, 0)));

        // The screen's transparent action bar shows on the bar's colour, and typing in its search lists
        // the directory's matches under their header.
        Toolbar actionBar = main.findViewById(R.id.toolbar);
        assertEquals(main.getColor(R.color.primary), ((ColorDrawable) ((View) actionBar.getParent()).getBackground()).getColor());
        MenuItem search = actionBar.getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("carla", false);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() > 2 && MainScreen.row(list, 1) != null
                && MainScreen.row(list, 1).findViewById(R.id.contact_name) != null);
        assertEquals("Carla Maes", name(MainScreen.row(list, 1)));
        // Under the phone's header, its contact, whose status line is empty (no company, no presence).
        MainScreen.waitFor(() -> MainScreen.row(list, 3) != null && MainScreen.row(list, 3).findViewById(R.id.contact_name) != null);
        assertEquals("Carla at home", name(MainScreen.row(list, 3)).trim());
        assertEquals("", ((TextView) MainScreen.row(list, 3).findViewById(R.id.contact_status)).getText().toString());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = MainScreen.row(list, i);
            if (row != null && row.findViewById(R.id.contact_name) != null) {
                assertFalse(name(row).startsWith("Dirk"));
            }
        }

        // Carla can take messages and SMS: her row's context menu offers a chat and an SMS, and adds her on the server.
        ListView items = menu(MainScreen.row(list, 1));
        assertTrue(titles(items).containsAll(Arrays.asList(main.getString(R.string.context_chat), main.getString(R.string.context_sms))));
        pick(items, main.getString(R.string.context_add));
        MainScreen.waitFor(() -> server.listOf(OWNER).containsKey("carla@example.org"));
        assertEquals("FAVORITE", server.listOf(OWNER).get("carla@example.org"));

        // Without the search the list is the server's as it is now: Bram and Carla, then the footer.
        ((SearchView) search.getActionView()).setQuery("", false);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 3 && MainScreen.row(list, 1) != null
                && "Carla Maes".equals(name(MainScreen.row(list, 1))));

        // Bram's row removes him (once confirmed); the list reloads without him.
        pick(menu(MainScreen.row(list, 0)), main.getString(R.string.context_remove));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 0) != null
                && "Carla Maes".equals(name(MainScreen.row(list, 0))));
        assertFalse(server.listOf(OWNER).containsKey("bram@example.org"));
    }

    /** Long-presses the row: the entries of its context menu. */
    private static ListView menu(View row) throws Exception {
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(row.performLongClick());
        MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView items) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
        return titles;
    }

    private static void pick(ListView items, String title) {
        assertTrue(titles(items).contains(title));
        shadowOf(items).performItemClick(titles(items).indexOf(title));
    }
}
