/*
 * Checks the presence widget against a `TelephonyServer` started once and shared by both tests.
 * Each test puts a presence on the server, signs in through `AppSettings` and the main activity,
 * and creates a widget through Robolectric's shadow `AppWidgetManager`. It then polls until the
 * widget's text views show that presence. The first test follows the widget's note and activity
 * rows into their dialogs and checks that each edit reaches the server. The second removes an
 * activity on the server before tapping it, then looks for the refusal broadcast and checks that
 * the presence did not change.
 */
package com.evrizo.mobile.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The home-screen widget shows the user's presence from the server; its note and
 * activity dialogs set the user's own presence through PersonalPresenceManager.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PresenceWidgetTest {

    /**
     * Shared by both tests, which change its `presences` and `activities` collections directly;
     * anything a test removes must be put back for the next one.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        // Registered once for the class; both tests sign in as this user, and its address is the
        // key into `server.presences`.
        server.addUser("dora", "example.org", "Dora", "+3225550144");
    }

    /** AppSettings is a process singleton: later tests start without this account and its features. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 rounds. Each round advances the paused main looper by 20 ms of virtual
        // time and sleeps 20 ms of real time, so main-thread work and background threads (such as
        // requests to the server) both move on. The wait ends after about 10 s at most.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Calls the condition once more, so a condition that never came true fails the test here.
        // An exception thrown by the condition fails the test at once.
        assertTrue(condition.call());
    }

    private static void signIn() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        // The values are only staged; `commitChanges` applies all four together, so the activity
        // built next sees a complete account.
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "dora");
        settings.commitChanges();
        // `setup` runs the activity through create, start and resume, which starts the app's
        // signed-in work, including the config download awaited below.
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        // The main screen's config download is done before the widget asks for the same URL.
        waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
    }

    /** The note row (type 4) of the user's own presence in the app's provider. */
    private static String storedNote(EvrizoApplication app) {
        // A null cursor is guarded in the loop, and try-with-resources closes a non-null cursor.
        // The first row of type 4 gives the result; with no such row yet, the method returns null.
        try (Cursor c = app.getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if ("4".equals(c.getString(c.getColumnIndex("type")))) return c.getString(c.getColumnIndex("data1"));
            }
        }
        return null;
    }

    /** Opens the widget's activity list and taps the named activity. */
    private static ActivityDialogNew tapActivity(Intent actIntent, String name) {
        ActivityDialogNew dialog = Robolectric.buildActivity(ActivityDialogNew.class, actIntent).setup().get();
        RecyclerView list = dialog.findViewById(R.id.list);
        // `measure(0, 0)` passes unspecified specs. `layout` then gives the list 480 by 2000 px,
        // so enough rows are bound as children for the click loop below to find the named one.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Only laid-out children are searched, and every child whose `activity_name` matches is
        // clicked; a name with no bound row is never tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.activity_name))) list.getChildAt(i).performClick();
        }
        return dialog;
    }

    private static String text(View root, int id) {
        // Assumes `id` names a `TextView` under `root`.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsPresenceAndItsDialogsSetNoteAndActivity() throws Exception {
        // Stored before sign-in, so the widget's first fetch already reads this activity and note.
        server.presences.put("dora@example.org", new JSONObject(
                "{\"activity\":{\"id\":\"lunch\",\"available\":false},\"note\":\"Back at two\"}"));
        signIn();
        EvrizoApplication app = EvrizoApplication.getInstance();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget view is inflated from `widget_presence_new`. Its text fills in asynchronously
        // after the provider fetches, so the test polls rather than reading it at once.
        int widgetId = widgets.createWidget(PresenceWidgetProvider.class, R.layout.widget_presence_new);
        waitFor(() -> "At lunch".equals(text(widgets.getViewFor(widgetId), R.id.textView1)));
        assertEquals("Back at two", text(widgets.getViewFor(widgetId), R.id.textView2));

        // The note row opens the note dialog, filled from the user's presence.
        widgets.getViewFor(widgetId).findViewById(R.id.noteRow).performClick();
        // Clicking the row starts the activity on the application, and `getNextStartedActivity`
        // removes that intent from the queue; the next call sees only later starts.
        Intent noteIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NoteDialog.class.getName(), noteIntent.getComponent().getClassName());
        // Forces a refresh of the user's own presence, then waits for the provider's note row, so
        // the dialog has a stored note to fill itself from.
        com.evrizo.mobile.android.PersonalPresenceManager.getInstance().requestUpdate(true, true);
        waitFor(() -> storedNote(app) != null);
        Robolectric.buildActivity(NoteDialog.class, noteIntent).setup();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = note.findViewById(R.id.NoteEditText);
        // The dialog fills its field asynchronously, so the test waits for the text before
        // replacing it.
        waitFor(() -> "Back at two".equals(edit.getText().toString()));
        edit.setText("In the lab");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button sends the new note to the server; the test polls the server's stored
        // presence until it changes.
        waitFor(() -> "In the lab".equals(server.presence("dora@example.org").getString("note")));

        // The activity row lists the organisation's activities; a tap sets one.
        widgets.getViewFor(widgetId).findViewById(R.id.activityRow).performClick();
        // The note dialog's intent was taken off the queue earlier, so this returns the activity
        // row's intent.
        ActivityDialogNew dialog = tapActivity(shadowOf(app).getNextStartedActivity(), "In a meeting");
        assertTrue(dialog.isFinishing());
        waitFor(() -> "meeting".equals(server.presence("dora@example.org").getJSONObject("activity").getString("id")));
        // Setting the activity leaves the note set just before unchanged on the server.
        assertEquals("In the lab", server.presence("dora@example.org").getString("note"));
    }

    /** An activity the organisation removed after the widget listed it is refused by the server; the presence stays. */
    @Test
    public void activityRemovedFromTheOrganisationIsRefused() throws Exception {
        // The starting activity is `available`, which the final assert expects to survive the
        // refused change.
        server.presences.put("dora@example.org", new JSONObject("{\"activity\":{\"id\":\"available\",\"available\":true},\"note\":\"\"}"));
        signIn();
        EvrizoApplication app = EvrizoApplication.getInstance();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(PresenceWidgetProvider.class, R.layout.widget_presence_new);
        // Rendered: the widget has its activity list.
        waitFor(() -> !text(widgets.getViewFor(widgetId), R.id.textView1).isEmpty());
        JSONObject holiday = null;
        // Removes `holiday` on the server only, so the widget's list still offers it.
        for (JSONObject a : server.activities) if ("holiday".equals(a.getString("id"))) holiday = a;
        server.activities.remove(holiday);
        try {
            widgets.getViewFor(widgetId).findViewById(R.id.activityRow).performClick();
            tapActivity(shadowOf(app).getNextStartedActivity(), "On holiday");
            waitFor(() -> {
                // Scans every broadcast sent so far for `state` 258 together with the string under
                // `reson`. The defaults, 0 and null, never match.
                for (Intent i : shadowOf(app).getBroadcastIntents()) {
                    if (i.getIntExtra("state", 0) == 258 && "UNKNOWN_ACTIVITY".equals(i.getStringExtra("reson"))) return true;
                }
                return false;
            });
        } finally {
            // Puts the activity back in `finally`, so the shared server is whole for the next test
            // even if the wait fails. It goes back at the end of the list.
            server.activities.add(holiday);
        }
        // After the refusal, the server still holds the presence set at the start of the test.
        assertEquals("available", server.presence("dora@example.org").getJSONObject("activity").getString("id"));
    }
}
