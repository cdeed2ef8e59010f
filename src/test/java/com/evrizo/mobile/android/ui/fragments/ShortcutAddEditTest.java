/*
 * Drives the presence menu against a test telephony server started once for the class. The test
 * refreshes the menu, taps its row at index 1 to open the shortcut editor fragment, then fills in
 * a name, an activity chosen by its list position, and a number diversion. It then presses the
 * toolbar's done item. Finally it checks the shortcut record the server holds for the user and the
 * title at menu index 2, while settings cleared after each test keep a sign-in from carrying over.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.server.TelephonyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

/**
 * The presence menu's add row opens the shortcut editor; a named shortcut for an activity is
 * stored on the server and listed in the menu.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShortcutAddEditTest {

    /**
     * Created once in startServer and kept for the class, so any record a test leaves on it stays
     * for later tests.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("hana", "example.org", "Hana", "+3225550190");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    /**
     * Returns the index of the activity with the given id in the configured activity list, which
     * is taken as the activity picker's position; an id absent from the list gives -1.
     */
    static int positionOf(String activityId) {
        List<UserActivity> activities = UserConfigManager.getInstance().getActivityList();
        for (int i = 0; i < activities.size(); i++) {
            if (activityId.equals(activities.get(i).getId())) return i;
        }
        return -1;
    }

    /** Picks the entry of a picker that reads label, as the user taps it. */
    static void pick(Spinner picker, String label) {
        // With no adapter the loop ends at once and the method fails below; entries are matched by
        // their string form, so the label must match exactly.
        for (int i = 0; picker.getAdapter() != null && i < picker.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(picker.getAdapter().getItem(i)))) {
                picker.setSelection(i);
                return;
            }
        }
        throw new AssertionError("The picker has no entry " + label);
    }

    @Test
    public void addedShortcutIsStoredAndListed() throws Exception {
        PresenceFragmentNew menu = PresenceMenuTest.openPresenceMenu(server, "hana");
        // The user pulls the menu down to refresh it.
        menu.onRefresh();
        MainScreen.waitFor(() -> MainScreen.row(PresenceMenuTest.laidOut(menu), 1) != null);
        // The menu takes no taps in its first second.
        Thread.sleep(1000);
        // The row at index 1 is the add row that opens the shortcut editor.
        MainScreen.row(PresenceMenuTest.laidOut(menu), 1).performClick();
        // The editor is found by its tag in the menu's parent fragment manager, and the wait ends
        // only once that tag holds a ShortcutAddEditFragment.
        MainScreen.waitFor(() -> menu.getParentFragmentManager().findFragmentByTag("addeditfragment") instanceof ShortcutAddEditFragment);
        ShortcutAddEditFragment editor = (ShortcutAddEditFragment) menu.getParentFragmentManager().findFragmentByTag("addeditfragment");
        // The form's fields can be looked up only after the fragment has created its view.
        MainScreen.waitFor(() -> editor.getView() != null);
        View form = editor.getView();
        ((EditText) form.findViewById(R.id.activity_name_value_textview)).setText("Driving");
        ((Spinner) form.findViewById(R.id.activity_spinner)).setSelection(positionOf("away"));
        // Confirms that the position from positionOf selected the activity whose id is away before
        // the diversion is chosen.
        MainScreen.waitFor(() -> "away".equals(((UserActivity) ((Spinner) form.findViewById(R.id.activity_spinner)).getSelectedItem()).getId()));
        pick(form.findViewById(R.id.diversion_options_spinner), "Divert to a number");
        ((EditText) form.findViewById(R.id.diversion_number_edittext)).setText("+3225550111");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        // The test waits for exactly one stored shortcut before reading it, so a late save or a
        // second record fails the wait.
        MainScreen.waitFor(() -> server.shortcutsOf("hana@example.org").size() == 1);
        JSONObject stored = server.shortcutsOf("hana@example.org").get(0);
        assertEquals("Driving", stored.getString("name"));
        assertEquals("away", stored.getString("activityId"));
        assertEquals("+3225550111", stored.getString("diversionPhoneNumber"));
        // The test expects choosing the number diversion to set the flag that applies the number.
        assertEquals(true, stored.getBoolean("applyDiversionNumber"));
        MainScreen.waitFor(() -> "Driving".equals(PresenceMenuTest.shortcutTitle(menu, 2)));
    }
}
