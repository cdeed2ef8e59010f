/*
 * Opens the communication history from the main screen's menu and checks its filters, deletion by
 * filter, the long-press details of a directory caller and the voicemail callback screen. The
 * server is started once with three users and five history items of one owner. The filter and
 * delete test uses that owner and empties its history, while the other tests add items to other
 * users' histories, so their lists do not depend on it. Rows are read through names and shows,
 * which compare the full list in order and only once every row has a view. The voicemail tests
 * switch voicemail download off and put the feature's previous value back afterwards.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.VoiceMailCallbackActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's menu opens the communication history; the filters show all calls, the
 * missed ones and the inbox, and "delete" of the missed filter, then of all, deletes them here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class CallLogFragmentTest {

    /**
     * The owner of the seeded history, whose log the filter test reads and empties.
     */
    private static final String OWNER = "jana@example.org";
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("jana", "example.org", "Jana Peeters", "+3225550201");
        server.addUser("koen", "example.org", "Koen Wouters", "+3225550202");
        server.addUser("mira", "example.org", "Mira Dumont", "+3225550203");
        // Five items of different types: a call with a directory user, an outgoing call and a
        // missed call to outside numbers, and a voicemail and a recording, the last two with a
        // media address on this server.
        server.addHistoryItem(OWNER, "INCOMING_CALL", "koen@example.org", "+3225550202", "Koen Wouters", "2026-12-14T09:00:00Z", 65, null, null);
        server.addHistoryItem(OWNER, "OUTGOING_CALL", "", "+3224440000", "", "2026-12-14T10:00:00Z", 30, null, null);
        server.addHistoryItem(OWNER, "MISSED_CALL", "", "+3224441111", "", "2026-12-15T08:00:00Z", 0, null, null);
        server.addHistoryItem(OWNER, "VOICEMAIL", "", "+3224442222", "", "2026-12-15T09:00:00Z", 12,
                server.getAddress() + "/media/vm1.mp3", null);
        server.addHistoryItem(OWNER, "RECORDING", "koen@example.org", "+3225550202", "Koen Wouters", "2026-12-15T10:00:00Z", 40,
                server.getAddress() + "/media/rec1.mp3", null);
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    /**
     * Collects each row's name text in adapter order, but returns null as soon as a row has no
     * view, for example when 3 of 5 rows are laid out, so a wait never compares a partial list.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (MainScreen.row(list, i) == null) return null;
            names.add(((TextView) MainScreen.row(list, i).findViewById(R.id.name_text)).getText().toString());
        }
        return names;
    }

    /**
     * True only for exactly the expected names in exactly that order; a null from names counts as
     * not yet.
     */
    private static boolean shows(RecyclerView list, String... expected) {
        List<String> names = names(list);
        return names != null && names.equals(java.util.Arrays.asList(expected));
    }

    /** Opens the communication history. */
    static RecyclerView history(MainFragmentActivity main) throws Exception {
        // Package-private so other tests can open the history too; it returns the list once its
        // view exists.
        shadowOf(main).clickMenuItem(R.id.menu_history);
        MainScreen.waitFor(() -> main.findViewById(R.id.call_log_recyclerview) != null);
        return main.findViewById(R.id.call_log_recyclerview);
    }

    /** Taps the first row's voicemail button and starts the callback screen that it asks for. */
    private static VoiceMailCallbackActivity callbackScreen(MainFragmentActivity main, RecyclerView list) {
        MainScreen.row(list, 0).findViewById(R.id.second_action_button).performClick();
        // The voicemail button starts the callback screen for a result; Robolectric only records
        // that start, so the intent is taken from the record and the activity is built and set up
        // here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VoiceMailCallbackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VoiceMailCallbackActivity.class, intent).setup().get();
    }

    @Test
    public void filtersAndDeleteByType() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "jana");
        RecyclerView list = history(main);

        // Everything the log holds, newest first, once the screen has synced with the server.
        MainScreen.waitFor(() -> shows(list, "Koen Wouters", "+3224442222", "+3224441111", "+3224440000", "Koen Wouters"));

        // Missed calls only.
        main.findViewById(R.id.button3).requestFocus();
        // button3 selects the missed filter; requestFocus is how the filter buttons are switched
        // here.
        MainScreen.waitFor(() -> shows(list, "+3224441111"));

        // The inbox holds the recording and the voicemail (the menu settings hide the voicemail menu).
        main.findViewById(R.id.button2).requestFocus();
        // button2 is the inbox filter.
        MainScreen.waitFor(() -> shows(list, "Koen Wouters", "+3224442222"));

        // Back on missed calls, "delete" empties that filter here and on the server, and the others stay.
        main.findViewById(R.id.button3).requestFocus();
        MainScreen.waitFor(() -> shows(list, "+3224441111"));
        // Delete asks for confirmation first; the wait makes sure the alert dialog is showing
        // before its positive button is pressed.
        shadowOf(main).clickMenuItem(R.id.delete);
        MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // Five items less the missed one leaves four on the server, and none of them may be a
        // missed call.
        MainScreen.waitFor(() -> server.historyOf(OWNER).size() == 4);
        for (JSONObject item : server.historyOf(OWNER)) {
            assertTrue(!"MISSED_CALL".equals(item.getString("type")));
        }
        // button1 goes back to the All filter, which still lists the four remaining items.
        main.findViewById(R.id.button1).requestFocus();
        MainScreen.waitFor(() -> shows(list, "Koen Wouters", "+3224442222", "+3224440000", "Koen Wouters"));
        // On the history screen the action bar's title is the call log label.
        assertEquals(main.getString(R.string.sync_call_log_label), main.getSupportActionBar().getTitle().toString());

        // "Delete all" empties the All filter, here and on the server.
        shadowOf(main).clickMenuItem(R.id.delete);
        // This wait also covers the positive button, so it exists before it is clicked.
        MainScreen.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 0 && server.historyOf(OWNER).isEmpty());

        // Screens that set no title of their own read the one they were opened with, also on the way back.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // Opens the recordings screen on top of the about screen; idling the looper commits the
        // transactions before the title is read.
        shadowOf(main).clickMenuItem(R.id.menu_recordings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.menu_recordings), main.getSupportActionBar().getTitle().toString());
        // Navigating up goes back to the about screen, whose title must return too.
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.menu_about), main.getSupportActionBar().getTitle().toString());
    }

    /**
     * A directory user's row offers Details in its long-press menu, which opens that contact's details,
     * also when the user leaves the app before the contact has loaded.
     */
    @Test
    public void directoryRowDetailsOpenTheContact() throws Exception {
        // The item is added to another user's log, so this test's list does not depend on the
        // owner's history that is emptied elsewhere.
        server.addHistoryItem("koen@example.org", "INCOMING_CALL", "mira@example.org", "+3225550203", "Mira Dumont",
                "2026-12-17T09:00:00Z", 30, null, null);
        // start returns the activity controller, which is used below to stop and restart the
        // activity.
        ActivityController<MainFragmentActivity> screen = MainScreen.start(server, "koen");
        MainFragmentActivity main = screen.get();
        RecyclerView list = history(main);
        MainScreen.waitFor(() -> shows(list, "Mira Dumont"));

        MainScreen.row(list, 0).performLongClick();
        // The long-press menu is a platform alert dialog whose list items are menu items.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        // Walks to the item whose id is 104; the next line checks that this item carries the
        // details title.
        int details = 0;
        while (((android.view.MenuItem) items.getItem(details)).getItemId() != 104) details++;
        assertEquals(main.getString(R.string.details_title), ((android.view.MenuItem) items.getItem(details)).getTitle().toString());
        shadowOf(menu).clickOnItem(details);
        // Pauses and stops the activity right after the tap, before the contact has loaded.
        screen.pause().stop();
        // The details fragment must still replace the container while the activity is stopped.
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactDetailsFragment);
        // After restart and resume, the details header must show the contact's name.
        screen.restart().resume();
        MainScreen.waitFor(() -> main.findViewById(R.id.detail_header_name) != null);
        assertEquals("Mira Dumont", ((TextView) main.findViewById(R.id.detail_header_name)).getText().toString());
    }

    /**
     * Where voicemails are not downloaded, a voicemail row's button opens the callback screen,
     * which asks the server to call the voicemail's caller back.
     */
    @Test
    public void voicemailRowCallsTheCallerBack() throws Exception {
        // Keeps the feature's current object so the finally block can put it back unchanged.
        JSONObject download = server.features.get("downloadVoiceMail");
        server.feature("downloadVoiceMail", false, null);
        try {
            // addHistoryItem returns the stored item, whose id is matched against the callback
            // request below.
            JSONObject voicemail = server.addHistoryItem("mira@example.org", "VOICEMAIL", "", "+3224443333", "",
                    "2026-12-16T09:00:00Z", 20, server.getAddress() + "/media/vm2.mp3", null);
            MainFragmentActivity main = MainScreen.open(server, "mira");
            RecyclerView list = history(main);
            MainScreen.waitFor(() -> shows(list, "+3224443333"));

            VoiceMailCallbackActivity screen = callbackScreen(main, list);
            // The calling name is the voicemail title followed by the caller's number.
            assertEquals(screen.getString(R.string.voice_mail_title) + "+3224443333",
                    ((TextView) screen.findViewById(R.id.calling_name)).getText().toString());
            // The server must record a callback call that carries this voicemail's id, the
            // caller's number as its destination and the signed-in user.
            MainScreen.waitFor(() -> server.callbackCalls.stream().anyMatch(call ->
                    voicemail.optString("id").equals(call.optString("voicemail"))
                            && "+3224443333".equals(call.optString("destination"))
                            && "mira@example.org".equals(call.optString("user"))));
        } finally {
            server.features.put("downloadVoiceMail", download);
        }
    }

    /** When the server refuses the callback (the voicemail was deleted meanwhile), the calling screen closes with a notice. */
    @Test
    public void refusedVoicemailCallbackClosesTheScreen() throws Exception {
        JSONObject download = server.features.get("downloadVoiceMail");
        server.feature("downloadVoiceMail", false, null);
        try {
            server.addUser("lies", "example.org", "Lies Claes", "+3225550204");
            JSONObject voicemail = server.addHistoryItem("lies@example.org", "VOICEMAIL", "", "+3224444444", "",
                    "2026-12-16T10:00:00Z", 20, server.getAddress() + "/media/vm3.mp3", null);
            MainFragmentActivity main = MainScreen.open(server, "lies");
            RecyclerView list = history(main);
            MainScreen.waitFor(() -> shows(list, "+3224444444"));
            // Removes the voicemail from the server after the list has shown it, so the callback
            // asks for an item the server no longer holds.
            server.historyOf("lies@example.org").remove(voicemail);

            VoiceMailCallbackActivity screen = callbackScreen(main, list);
            // The screen finishes itself and shows the callback failure text as a toast.
            MainScreen.waitFor(screen::isFinishing);
            assertEquals(screen.getString(R.string.callback_call_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            server.features.put("downloadVoiceMail", download);
        }
    }
}
