package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * C1: the main screen's menu opens the contacts tab: the user's favourites from the directory; a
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
        server.addUser("carla", "example.org", "Carla Maes", "+3225550402");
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

    @Test
    public void listsFavouritesSearchesAndAddsFromARow() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "nora");
        // The main screen's menu is built again once the mobile config is in.
        MainScreen.waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
        shadowOf(main).clickMenuItem(R.id.menu_contacts);
        MainScreen.waitFor(() -> main.findViewById(R.id.contacts_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.contacts_recyclerview);

        // Without a search only the favourites: Bram, then the list's footer.
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 0) != null);
        assertEquals("Bram Wouters", name(MainScreen.row(list, 0)));

        // Typing in the action bar's search lists the directory's matches under their header.
        Toolbar actionBar = main.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem search = actionBar.getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("carla", false);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() > 2 && MainScreen.row(list, 1) != null
                && MainScreen.row(list, 1).findViewById(R.id.contact_name) != null);
        assertEquals("Carla Maes", name(MainScreen.row(list, 1)));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = MainScreen.row(list, i);
            if (row != null && row.findViewById(R.id.contact_name) != null) {
                assertFalse(name(row).startsWith("Dirk"));
            }
        }

        // Carla is not on the list: her row's context menu adds her on the server.
        pick(MainScreen.row(list, 1), main.getString(R.string.context_add));
        MainScreen.waitFor(() -> server.listOf(OWNER).containsKey("carla@example.org"));
        assertEquals("FAVORITE", server.listOf(OWNER).get("carla@example.org"));

        // Without the search the list is the server's as it is now: Bram and Carla, then the footer.
        ((SearchView) search.getActionView()).setQuery("", false);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 3 && MainScreen.row(list, 1) != null
                && "Carla Maes".equals(name(MainScreen.row(list, 1))));

        // Bram's row removes him (once confirmed); the list reloads without him.
        pick(MainScreen.row(list, 0), main.getString(R.string.context_remove));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 0) != null
                && "Carla Maes".equals(name(MainScreen.row(list, 0))));
        assertFalse(server.listOf(OWNER).containsKey("bram@example.org"));
    }

    /** Long-presses the row and picks the context menu's entry of that title. */
    private static void pick(View row, String title) throws Exception {
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(row.performLongClick());
        MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        android.widget.ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int at = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) at = i;
        }
        assertTrue(at >= 0);
        shadowOf(items).performItemClick(at);
    }
}
