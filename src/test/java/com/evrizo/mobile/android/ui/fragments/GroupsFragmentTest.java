package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/**
 * The main screen's menu opens the distribution groups; the user logs in and out as an agent
 * of a group with the row's switch, and the row follows the server's state; a supervisor's edit
 * opens the group's call log.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupsFragmentTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("hugo", "example.org", "Hugo Claes", "+3225550101");
        server.addUser("ines", "example.org", "Ines Maes", "+3225550102");
        server.addAcdGroup(7, "Sales", "example.org", false, 3);
        server.addAcdMember(7, "hugo@example.org", "agent");
        server.addAcdMember(7, "ines@example.org", "agent");
        server.addAcdGroup(8, "Support", "example.org", false, 0);
        server.addAcdMember(8, "hugo@example.org", "supervisor");
        server.addAcdGroup(9, "Billing", "example.org", false, 1);
        server.addAcdMember(9, "ines@example.org", "agent");
        server.logGroupCall(7, "MISSED", "+3225550177", "2026-12-16T09:00:00Z", null);
        server.logGroupCall(8, "MISSED", "+3225550188", "2026-12-16T09:10:00Z", null);
        server.addAcdGroup(10, "Training", "example.org", false, -1);
        server.addAcdMember(10, "hugo@example.org", "agent");
    }

    /** AppSettings is a process singleton: the next test class starts without this account and its config. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void agentLogsInAndOutOfAGroup() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "hugo");
        shadowOf(main).clickMenuItem(R.id.menu_groups);
        MainScreen.waitFor(() -> main.findViewById(R.id.groups_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.groups_recyclerview);

        // Only the groups hugo has a role in, by name; Billing is not his.
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 3 && MainScreen.row(list, 2) != null);
        View sales = MainScreen.row(list, 0);
        View support = MainScreen.row(list, 1);
        assertEquals("Sales", ((TextView) sales.findViewById(R.id.groupName)).getText().toString());
        assertEquals("Support", ((TextView) support.findViewById(R.id.groupName)).getText().toString());
        assertEquals("3", ((TextView) sales.findViewById(R.id.groupCalls)).getText().toString());
        assertEquals(main.getString(R.string.logged_out), ((TextView) sales.findViewById(R.id.login)).getText().toString());
        // A supervisor without the agent role can't log in, but can edit.
        assertEquals(View.INVISIBLE, support.findViewById(R.id.groupToggle).getVisibility());
        assertEquals(main.getString(R.string.groups_not_member), ((TextView) support.findViewById(R.id.login)).getText().toString());
        assertEquals(View.VISIBLE, support.findViewById(R.id.groupEditButton).getVisibility());

        // Tapping the log-in row flips the switch: hugo is logged in on the server, and the row,
        // refetched a second later, counts him as a free agent.
        sales.findViewById(R.id.login_layout).performClick();
        MainScreen.waitFor(() -> server.acdLoggedIn.get(7).contains("hugo@example.org"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MainScreen.waitFor(() -> ((TextView) MainScreen.row(list, 0).findViewById(R.id.groupFree)).getText().toString().startsWith("2 ")
                && ((TextView) MainScreen.row(list, 0).findViewById(R.id.groupFree)).getText().toString().contains("1"));
        assertTrue(((SwitchCompat) MainScreen.row(list, 0).findViewById(R.id.groupToggle)).isChecked());
        assertEquals(main.getString(R.string.logged_in), ((TextView) MainScreen.row(list, 0).findViewById(R.id.login)).getText().toString());

        // The switch itself logs him out again.
        ((SwitchCompat) MainScreen.row(list, 0).findViewById(R.id.groupToggle)).setChecked(false);
        MainScreen.waitFor(() -> !server.acdLoggedIn.get(7).contains("hugo@example.org"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MainScreen.waitFor(() -> !((SwitchCompat) MainScreen.row(list, 0).findViewById(R.id.groupToggle)).isChecked()
                && ((TextView) MainScreen.row(list, 0).findViewById(R.id.groupFree)).getText().toString().contains("0"));
        assertFalse(server.acdLoggedIn.get(7).contains("ines@example.org"));

        // A group the server keeps no call count for: once refetched, its row no longer says it is updating.
        MainScreen.row(list, 2).findViewById(R.id.login_layout).performClick();
        MainScreen.waitFor(() -> server.acdLoggedIn.get(10).contains("hugo@example.org"));
        MainScreen.waitFor(() -> ((TextView) MainScreen.row(list, 2).findViewById(R.id.groupFree)).getText().toString().isEmpty());
        // The supervisor's edit opens the call log of that group alone.
        MainScreen.row(list, 1).findViewById(R.id.groupEditButton).performClick();
        MainScreen.waitFor(() -> main.findViewById(R.id.rv_group_log_items) != null
                && ((RecyclerView) main.findViewById(R.id.rv_group_log_items)).getAdapter().getItemCount() == 1);
        assertEquals("Support", ((TextView) main.findViewById(R.id.group_log_header)).getText().toString());
    }
}
