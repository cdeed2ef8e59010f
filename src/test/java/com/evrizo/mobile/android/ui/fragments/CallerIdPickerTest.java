/*
 * Drives the presence menu's caller ID header against a local TelephonyServer started once for the
 * class, with two accounts and their caller IDs seeded up front. Each test opens the presence menu
 * through PresenceMenuTest, refreshes it, then uses pickSwitchboardNumber to open the picker
 * fragment by its tag and tap the row holding the switchboard number. Confirming through the
 * toolbar's done item must make the server record a SWITCHBOARD selection for that account. The
 * second test pauses and resumes the picker between the pick and the confirmation, so the pick has
 * to survive the picker reloading its list.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The presence menu's caller ID row opens the picker; the switchboard's number, picked and
 * confirmed, becomes the outbound caller ID on the server and in the row.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallerIdPickerTest {

    /**
     * Shared by both tests: the accounts and caller IDs seeded in startServer stay in place for
     * the whole class.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TelephonyServer.start();
        server.addUser("gus", "example.org", "Gus", "+3225550180");
        // Adds a switchboard number in group 7 to the IDs addUser already gave this account, so
        // the picker offers at least two entries.
        server.callerIdsOf("gus@example.org").add(new JSONObject().put("groupId", "7").put("type", "SWITCHBOARD")
                .put("number", "+3225550100").put("name", "Reception"));
        // Ines calls out with her own number now; the switchboard's is also offered.
        server.addUser("ines", "example.org", "Ines", "+3225550181");
        // Entry 0 is the one addUser created; marking it active makes the picker open with an
        // existing selection that the switchboard pick has to replace.
        server.callerIdsOf("ines@example.org").get(0).put("active", true);
        server.callerIdsOf("ines@example.org").add(new JSONObject().put("groupId", "7").put("type", "SWITCHBOARD")
                .put("number", "+3225550100").put("name", "Reception"));
    }

    @After
    public void signOut() {
        // Clears what the signed-in account left in the settings, so the next test signs in from
        // nothing.
        AppSettings.getInstance().clearAll();
    }

    private static String callerIdText(PresenceFragmentNew menu) {
        // Returns null instead of throwing while row 0 is not laid out, so waitFor conditions can
        // poll before the header exists.
        View header = MainScreen.row(PresenceMenuTest.laidOut(menu), 0);
        return header == null ? null : ((TextView) header.findViewById(R.id.caller_id_text)).getText().toString();
    }

    /** The picker's row showing the number, with the list laid out; null while not shown. */
    private static View rowWithNumber(ListView list, String number) {
        // A ListView only has child views for rows it has laid out, so an exact 480 by 2000
        // measure and layout is forced before searching its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView numberView = list.getChildAt(i).findViewById(R.id.number);
            // Matches with contains, so extra text around the number in the view still matches;
            // the first matching row is returned.
            if (numberView != null && numberView.getText().toString().contains(number)) return list.getChildAt(i);
        }
        return null;
    }

    /** Opens the picker from the caller ID row and taps the switchboard's number in it. */
    private static CallerIdPickerFragment pickSwitchboardNumber(PresenceFragmentNew menu) throws Exception {
        MainScreen.row(PresenceMenuTest.laidOut(menu), 0).findViewById(R.id.callerid_view).performClick();
        // The picker is added to the menu's parent fragment manager under this tag; the instanceof
        // check also covers the null seen before the transaction runs.
        MainScreen.waitFor(() -> menu.getParentFragmentManager().findFragmentByTag("outboundCallerIdFragment") instanceof CallerIdPickerFragment);
        CallerIdPickerFragment picker = (CallerIdPickerFragment) menu.getParentFragmentManager().findFragmentByTag("outboundCallerIdFragment");
        ListView list = picker.getView().findViewById(android.R.id.list);
        // The picker loads its IDs asynchronously, so the row can take several polls to appear.
        MainScreen.waitFor(() -> rowWithNumber(list, "+3225550100") != null);
        rowWithNumber(list, "+3225550100").performClick();
        return picker;
    }

    @Test
    public void pickedCallerIdIsSetOnTheServerAndShown() throws Exception {
        PresenceFragmentNew menu = PresenceMenuTest.openPresenceMenu(server, "gus");
        // The user pulls the menu down to refresh it.
        menu.onRefresh();
        // Waiting for the account's own number first makes the later switch to the switchboard
        // number observable in the header.
        MainScreen.waitFor(() -> callerIdText(menu) != null && callerIdText(menu).startsWith("+3225550180"));

        CallerIdPickerFragment picker = pickSwitchboardNumber(menu);
        Toolbar toolbar = picker.getView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        // The server records the selection first; the header only changes afterwards, so each is
        // waited on in turn.
        MainScreen.waitFor(() -> server.selectedCallerIds.containsKey("gus@example.org"));
        assertEquals("SWITCHBOARD", server.selectedCallerIds.get("gus@example.org").getString("type"));
        MainScreen.waitFor(() -> callerIdText(menu).startsWith("+3225550100"));
    }

    @Test
    public void pickedCallerIdStaysPickedWhenThePickerResumes() throws Exception {
        PresenceFragmentNew menu = PresenceMenuTest.openPresenceMenu(server, "ines");
        menu.onRefresh();
        MainScreen.waitFor(() -> callerIdText(menu) != null);

        CallerIdPickerFragment picker = pickSwitchboardNumber(menu);
        ListView list = picker.getView().findViewById(android.R.id.list);

        // The user leaves the app and comes back before confirming: the picker reloads the IDs.
        FragmentManager fm = picker.getParentFragmentManager();
        // Capping the picker at STARTED pauses it and raising it to RESUMED resumes it, running
        // onPause and onResume without destroying its view, so the ListView taken earlier stays
        // valid.
        fm.beginTransaction().setMaxLifecycle(picker, Lifecycle.State.STARTED).commitNow();
        fm.beginTransaction().setMaxLifecycle(picker, Lifecycle.State.RESUMED).commitNow();
        // The progress bar going away marks the reload as finished, and the picked row must be
        // present again before confirming.
        MainScreen.waitFor(() -> picker.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && rowWithNumber(list, "+3225550100") != null);
        ((Toolbar) picker.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        MainScreen.waitFor(() -> server.selectedCallerIds.containsKey("ines@example.org"));
        assertEquals("SWITCHBOARD", server.selectedCallerIds.get("ines@example.org").getString("type"));
    }
}
