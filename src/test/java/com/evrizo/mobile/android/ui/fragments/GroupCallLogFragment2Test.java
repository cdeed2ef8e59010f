package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.DonutTabItem;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

/**
 * From the groups screen's menu the group call log opens with the answered, missed and
 * forwarded counts of the user's groups; the missed tab filters the log, and a missed call is
 * taken by the user through the row's assignment menu, gets a note, and opens the caller's own log.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupCallLogFragment2Test {

    private static TelephonyServer server;
    private static JSONObject missed;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("joris", "example.org", "Joris Wouters", "+3225550101");
        server.addUser("marie", "example.org", "Marie Peeters", "+3225550102");
        server.addAcdGroup(21, "Helpdesk", "example.org", false, 0);
        server.addAcdMember(21, "joris@example.org", "agent");
        server.addAcdMember(21, "marie@example.org", "agent");
        server.addAcdGroup(22, "Sales desk", "example.org", false, 0);
        server.addAcdMember(22, "marie@example.org", "agent");
        server.logGroupCall(21, "ANSWERED", "+3225550111", "2026-12-16T09:00:00Z", "marie@example.org");
        server.logGroupCall(21, "MISSED", "+3225550144", "2026-12-16T09:10:00Z", null);
        server.logGroupCall(21, "FORWARDED", "+3225550133", "2026-12-16T09:20:00Z", null);
        missed = server.logGroupCall(21, "MISSED", "+3225550144", "2026-12-16T09:30:00Z", null);
        // Not one of joris's groups: not in his log.
        server.logGroupCall(22, "MISSED", "+3225550155", "2026-12-16T09:40:00Z", null);
        // More calls of one caller than a page holds, in a group of karel's alone.
        server.addUser("karel", "example.org", "Karel Jacobs", "+3225550103");
        server.addAcdGroup(23, "Service", "example.org", false, 0);
        server.addAcdMember(23, "karel@example.org", "agent");
        for (int i = 10; i < 41; i++) {
            server.logGroupCall(23, "MISSED", "+3225550166", "2026-12-15T08:" + i + ":00Z", null);
        }
    }

    private static String count(MainFragmentActivity main, int tab) {
        DonutTabItem item = main.findViewById(tab);
        return ((TextView) ((ViewGroup) item.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Opens the group call log (the V2 screen, once the config turns it on) from the groups screen. */
    private static RecyclerView groupLog(MainFragmentActivity main) throws Exception {
        MainScreen.waitFor(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false));
        shadowOf(main).clickMenuItem(R.id.menu_groups);
        MainScreen.waitFor(() -> main.findViewById(R.id.groups_recyclerview) != null
                && ((RecyclerView) main.findViewById(R.id.groups_recyclerview)).getAdapter().getItemCount() > 0);
        shadowOf(main).clickMenuItem(R.id.menu_group_log);
        MainScreen.waitFor(() -> main.findViewById(R.id.rv_group_log_items) != null);
        return main.findViewById(R.id.rv_group_log_items);
    }

    /** AppSettings is a process singleton: the next test class starts without this account and its config. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void countsFilterAndTakingAMissedCall() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "joris");
        RecyclerView log = groupLog(main);

        MainScreen.waitFor(() -> log.getAdapter().getItemCount() == 4 && count(main, R.id.all_tab).equals("4"));
        assertEquals("2", count(main, R.id.missed_tab));
        assertEquals("1", count(main, R.id.forwarded_tab));
        assertEquals("1", count(main, R.id.answered_tab));

        main.findViewById(R.id.missed_tab).performClick();
        MainScreen.waitFor(() -> log.getAdapter().getItemCount() == 2 && MainScreen.row(log, 0) != null);
        assertEquals("2", count(main, R.id.missed_tab));
        // The header reads white (at any alpha) on the app bar's blue; the unhandled call shows its pick control.
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.title_text)).getCurrentTextColor() | Color.BLACK);
        assertNotNull(((ImageView) MainScreen.row(log, 0).findViewById(R.id.available_to_pick_icon)).getDrawable());

        // The newest missed call, unhandled: its assignment menu (the row's own handler) takes
        // "assign to me" (104).
        MainScreen.row(log, 0).findViewById(R.id.receiver_layout).performClick();
        RecyclerView.ViewHolder holder = log.findViewHolderForAdapterPosition(0);
        ((PopupMenu.OnMenuItemClickListener) holder).onMenuItemClick(new RoboMenuItem(104));
        MainScreen.waitFor(() -> missed.getJSONObject("assignment").has("agent"));
        assertEquals("joris@example.org", missed.getJSONObject("assignment").getJSONObject("agent").getString("address"));
        assertEquals("INPROGRESS", missed.getJSONObject("assignment").getString("state"));

        // A note on the call, through the row's pencil and the note dialog.
        MainScreen.waitFor(() -> MainScreen.row(log, 0) != null);
        assertEquals(View.INVISIBLE, MainScreen.row(log, 0).findViewById(R.id.note_icon).getVisibility());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) MainScreen.row(log, 0).findViewById(R.id.pencil_icon)).getDrawable());
        MainScreen.row(log, 0).findViewById(R.id.pencil_icon).performClick();
        MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog noteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(noteDialog.getWindow().getDecorView()).setText("Called back, no answer");
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.waitFor(() -> "Called back, no answer".equals(missed.getJSONObject("assignment").optString("note")));
        assertEquals("joris@example.org", missed.getJSONObject("assignment").getJSONObject("agent").getString("address"));
        // The row marks a call with a note.
        MainScreen.waitFor(() -> MainScreen.row(log, 0).findViewById(R.id.note_icon).getVisibility() == View.VISIBLE);

        // The row opens the caller's own log: both of this caller's missed calls.
        MainScreen.row(log, 0).performClick();
        MainScreen.waitFor(() -> main.findViewById(R.id.log_items_rv) != null
                && ((RecyclerView) main.findViewById(R.id.log_items_rv)).getAdapter().getItemCount() == 2);
        assertEquals("+3225550144", ((TextView) main.findViewById(R.id.caller_id_tv)).getText().toString());
    }

    /** A page of the group log that failed to load is asked for again by the next scroll down. */
    @Test
    public void aPageThatFailedLoadsOnTheNextScroll() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "karel");
        RecyclerView log = groupLog(main);
        MainScreen.waitFor(() -> log.getAdapter().getItemCount() == 30 && MainScreen.row(log, 0) != null);

        // A call the server can't read (it has no log id) makes the next page fail.
        JSONObject unreadable = new JSONObject().put("groupId", 23).put("type", "MISSED").put("callerId", "+3225550177");
        server.groupCalls.add(unreadable);
        log.scrollBy(0, 100000);
        MainScreen.waitFor(() -> main.getWindow().getDecorView().findViewWithTag("groupLogFailed") != null);

        server.groupCalls.remove(unreadable);
        log.scrollBy(0, -500);
        log.scrollBy(0, 100000);
        MainScreen.waitFor(() -> log.getAdapter().getItemCount() == 31);
    }

    /** Scrolling down the caller's own log loads the calls beyond its first page. */
    @Test
    public void callersLogLoadsItsNextPage() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "karel");
        RecyclerView log = groupLog(main);
        MainScreen.waitFor(() -> log.getAdapter().getItemCount() == 30 && MainScreen.row(log, 0) != null);

        MainScreen.row(log, 0).performClick();
        MainScreen.waitFor(() -> main.findViewById(R.id.log_items_rv) != null
                && ((RecyclerView) main.findViewById(R.id.log_items_rv)).getAdapter().getItemCount() == 30);
        RecyclerView callerLog = main.findViewById(R.id.log_items_rv);
        callerLog.scrollBy(0, 100000);
        MainScreen.waitFor(() -> callerLog.getAdapter().getItemCount() == 31);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
