/*
 * Sets a presence activity with an end time through SetPresenceEndTimeFragment and checks the
 * result on the server. Helpers from PresenceMenuTest, MainScreen and ShortcutAddEditTest open the
 * presence menu, reach its first row and pick spinner entries. openEndTimeDialog taps that row's
 * expire button and waits for the dialog to have a view. The test fills the form, confirms through
 * the toolbar's done item and polls server.presence until the change lands. The second round
 * depends on the first having set an expiration, because it waits for that value to change.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.server.TelephonyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Calendar;
import java.util.Date;

/**
 * The presence menu's end-time button opens the activity and end time dialog; the chosen
 * activity with an end time becomes the user's presence on the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetPresenceEndTimeTest {

    /**
     * Shared by the class; its presence and diversionNumbers maps are read directly to check what
     * the app sent.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        // The one user this class signs in as.
        server.addUser("ines", "example.org", "Ines", "+3225550200");
    }

    @After
    public void signOut() {
        // Clears the stored sign-in so a later test class does not start signed in as this user.
        AppSettings.getInstance().clearAll();
    }

    /** Taps the menu's end-time button and answers the dialog's form once it is shown. */
    private static View openEndTimeDialog(PresenceFragmentNew menu) throws Exception {
        // laidOut gives the menu's list with rows attached, and the first row's expire button
        // opens the dialog.
        MainScreen.row(PresenceMenuTest.laidOut(menu), 0).findViewById(R.id.activity_expire_button).performClick();
        // The dialog is added to the menu's parent fragment manager under the tag endtimefragment.
        // Its view must exist before the caller reads the form.
        MainScreen.waitFor(() -> menu.getParentFragmentManager().findFragmentByTag("endtimefragment") instanceof SetPresenceEndTimeFragment
                && menu.getParentFragmentManager().findFragmentByTag("endtimefragment").getView() != null);
        return menu.getParentFragmentManager().findFragmentByTag("endtimefragment").getView();
    }

    @Test
    public void chosenActivityWithEndTimeIsSet() throws Exception {
        // Seeds a diversion number so the dialog's diversion picker starts at the
        // divert-to-a-number choice.
        server.diversionNumbers.put("ines@example.org", "+3225550122");
        PresenceFragmentNew menu = PresenceMenuTest.openPresenceMenu(server, "ines");
        // The user pulls the menu down to refresh it.
        menu.onRefresh();
        // The refresh must show available before the dialog opens, so the later change to meeting
        // is observed.
        MainScreen.waitFor(() -> "available".equals(PresenceMenuTest.shownActivity(menu)));
        View form = openEndTimeDialog(menu);
        Spinner activities = form.findViewById(R.id.activity_spinner);
        // positionOf maps the activity id to its spinner position, and the wait confirms the
        // selection took effect.
        activities.setSelection(ShortcutAddEditTest.positionOf("meeting"));
        MainScreen.waitFor(() -> "meeting".equals(((UserActivity) activities.getSelectedItem()).getId()));
        // Tapping the first radio layout must check the set-end-time option, as asserted next.
        form.findViewById(R.id.RadioLayout1).performClick();
        assertTrue(((RadioButton) form.findViewById(R.id.activity_set_end_time_checkbox)).isChecked());
        // The call diversion picker shows the number in force; the user clears it.
        Spinner diversion = form.findViewById(R.id.diversion_options_spinner);
        MainScreen.waitFor(() -> "Divert to a number".equals(String.valueOf(diversion.getSelectedItem())));
        // Picking No diversion must clear the number on the server, which is checked below as an
        // empty string.
        ShortcutAddEditTest.pick(diversion, "No diversion");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        // The activity id changes on the server first; the expiration is then parsed and must lie
        // in the future.
        MainScreen.waitFor(() -> "meeting".equals(server.presence("ines@example.org").getJSONObject("activity").getString("id")));
        JSONObject activity = server.presence("ines@example.org").getJSONObject("activity");
        Date end = DateFormatter.parse(activity.getString("expiration"));
        assertNotNull(end);
        assertTrue(end.after(new Date()));
        MainScreen.waitFor(() -> "meeting".equals(PresenceMenuTest.shownActivity(menu)));
        // Clearing the diversion reaches the server as an empty number, not as a missing entry.
        MainScreen.waitFor(() -> "".equals(server.diversionNumbers.get("ines@example.org")));

        // "Until next workday": the server works the end out, the start of the next weekday.
        form = openEndTimeDialog(menu);
        // The second option leaves the end to the server, so the dialog sends no time of its own.
        form.findViewById(R.id.RadioLayout2).performClick();
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);
        // The first round's expiration is kept so the wait can end once the server has replaced
        // it.
        String endTime = activity.getString("expiration");
        MainScreen.waitFor(() -> !endTime.equals(server.presence("ines@example.org").getJSONObject("activity").optString("expiration")));
        Calendar until = Calendar.getInstance();
        until.setTime(DateFormatter.parse(server.presence("ines@example.org").getJSONObject("activity").getString("expiration")));
        assertTrue(until.getTime().after(new Date()));
        // Only the weekday of the new end is checked, not its hour.
        assertTrue(until.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && until.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        MainScreen.waitFor(() -> "meeting".equals(PresenceMenuTest.shownActivity(menu)));
    }
}
