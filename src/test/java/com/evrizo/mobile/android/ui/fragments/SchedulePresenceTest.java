/*
 * Tests the user's own presence schedule against a TelephonyServer started once, with one user
 * registered on it. Events seeded into the server's scheduledPresence list appear as rows, and an
 * event saved from the screen's editor is added to that same list, which the test reads back
 * directly. signIn grants the storage permissions, opens the main screen through MainScreen.open
 * and waits until UserConfigManager has loaded activities. rowWithNote forces a tall layout before
 * it searches, so the rows a test needs are attached. signOut clears AppSettings after each test.
 */
package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;
import java.util.List;

/**
 * The own presence schedule, opened from the main screen's menu, lists the server's events of
 * the month; its editor adds one, which opens in the editor when tapped.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SchedulePresenceTest {

    /**
     * Shared across tests; its scheduledPresence list for the user is live, so a test clears it
     * before seeding and reads new events from it.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        // Registered once for the class; every test signs in as this user.
        server.addUser("dora", "example.org", "Dora", "+3225550144");
    }

    /** AppSettings is a process singleton: later tests start without this account and its features. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    private static MainFragmentActivity signIn() throws Exception {
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainFragmentActivity main = MainScreen.open(server, "dora");
        // Activities come from the user configuration after sign-in, and a non-empty list means
        // the activity spinners have entries to offer.
        waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
        return main;
    }

    /** Lays the list out tall enough for every row, then finds the row showing the note. */
    private static View rowWithNote(RecyclerView list, String note) {
        // An exact 8000-pixel height lets the RecyclerView bind enough rows for the events a test
        // seeds, so rows that would be off-screen at a normal size are still found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView noteView = list.getChildAt(i).findViewById(R.id.note_textview);
            // The note must match exactly; rows without R.id.note_textview are skipped.
            if (noteView != null && note.equals(noteView.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void scheduleListsTheMonthsEventsAndAddsOne() throws Exception {
        Calendar start = Calendar.getInstance();
        // The seeded event starts 10 minutes from now and ends 20 minutes after that, so both
        // times are in the future.
        start.add(Calendar.MINUTE, 10);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 20);
        // Clearing first makes the seeded event index 0, so the event added through the editor is
        // expected at index 1.
        server.scheduledPresence("dora@example.org").clear();
        server.scheduledPresence("dora@example.org").add(new JSONObject()
                .put("presenceId", "seeded").put("activity", "meeting").put("note", "Team sync")
                .put("dt-start", DateFormatter.formatIsoDate(start.getTime()))
                .put("dt-end", DateFormatter.formatIsoDate(end.getTime())).put("modifiable", true));

        MainFragmentActivity main = signIn();
        shadowOf(main).clickMenuItem(R.id.menu_presence_schedule);
        // The menu click commits the fragment asynchronously, so the test waits before casting it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SchedulePresenceFragment);
        SchedulePresenceFragment schedule = (SchedulePresenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = schedule.getView().findViewById(R.id.presence_recyclerview);
        waitFor(() -> rowWithNote(list, "Team sync") != null);
        // The month arrows show; a row reads its start time above its end time.
        assertTrue(main.findViewById(R.id.left_arrow_image).getWidth() > 0 && main.findViewById(R.id.right_arrow_image).getWidth() > 0);
        View seeded = rowWithNote(list, "Team sync");
        // Comparing the two tops checks that a row stacks the start time above the end time.
        assertTrue(seeded.findViewById(R.id.start_time_textview).getTop() < seeded.findViewById(R.id.end_time_textview).getTop());

        // The screen's add item opens the editor; a note and the default hour are saved.
        schedule.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_scheduled_presence));
        // Idling the looper runs the transaction that adds the editor under the tag add.
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledPresenceFragment editor = (ScheduledPresenceFragment) main.getSupportFragmentManager().findFragmentByTag("add");
        assertNotNull(editor);
        View form = editor.getView();
        ((Spinner) form.findViewById(R.id.scheduled_activity_spinner)).setSelection(3);
        ((EditText) form.findViewById(R.id.scheduled_note_edit)).setText("Dentist");
        // The spinner was set to position 3, which the assertion below expects to be saved as
        // away; the time is left at its default.
        form.findViewById(R.id.scheduled_save_button).performClick();

        List<JSONObject> events = server.scheduledPresence("dora@example.org");
        // The save reaches the server asynchronously; two entries mean the seeded event plus the
        // new one.
        waitFor(() -> events.size() == 2);
        assertEquals("away", events.get(1).getString("activity"));
        assertEquals("Dentist", events.get(1).getString("note"));
        // The list has to reload from the server before the new event shows as a row.
        waitFor(() -> rowWithNote(list, "Dentist") != null);

        // Tapped, the event made in the app opens in the editor.
        rowWithNote(list, "Dentist").performClick();
        // Requiring a fragment under the tag add other than the first editor shows that the tap
        // opened a new editor. Its view must also exist before the note is read.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add") != editor
                && main.getSupportFragmentManager().findFragmentByTag("add") instanceof ScheduledPresenceFragment
                && main.getSupportFragmentManager().findFragmentByTag("add").getView() != null);
        View opened = main.getSupportFragmentManager().findFragmentByTag("add").getView();
        assertEquals("Dentist", ((EditText) opened.findViewById(R.id.scheduled_note_edit)).getText().toString());
    }
}
