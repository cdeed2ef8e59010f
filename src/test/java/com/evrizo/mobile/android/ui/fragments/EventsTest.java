package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.belrazo.MeetActivity;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.chat.settings.BelrazoHelper;

/**
 * Events (R3): with enhanced conferences, the rooms hub's "create" opens the event editor; the
 * event is sent to the events API, which keeps it with the user as organiser, and the hub lists it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventsTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** The stand-ins and the settings outlive a test: put back the organisation's features and sign out. */
    @After
    public void restore() throws Exception {
        server.feature("collaboration", false, null);
        server.feature("conference", true, null);
        server.feature("conferenceEnhanced", true, null);
        AppSettings.getInstance().clearAll();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Signs in with collaboration and enhanced conferences, opens the hub and creates an event in its editor. */
    private static MainFragmentActivity hubWithNewEvent(String name) throws Exception {
        server.feature("collaboration", true, null);
        server.feature("conference", false, null);
        server.feature("conferenceEnhanced", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        server.sessions.put("ticket-anna", "anna@example.org");
        final AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        settings.commitChanges();
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        waitFor(() -> settings.getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)
                && !settings.getBoolean(AppSettings.SettingKey.FeatureConference, true));

        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);
        shadowOf(main).clickMenuItem(R.id.menu_create_conference);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.event_name_input)).setText(name);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> rowTitled(list, name) != null);
        return main;
    }

    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.room_title);
            if (view != null && title.contentEquals(view.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void eventCreatedInTheHubIsKeptAndListed() throws Exception {
        hubWithNewEvent("Team sync");

        JSONObject kept = null;
        for (JSONObject event : server.events.values()) if ("Team sync".equals(event.getString("name"))) kept = event;
        assertEquals("anna@example.org", kept.getJSONObject("organizer").getString("id"));
    }

    /** R7: "Join" on an event row starts the event's web meeting on the chat service and opens the meeting screen. */
    @Test
    public void joiningAnEventStartsItsWebMeeting() throws Exception {
        final MainFragmentActivity main = hubWithNewEvent("Planning meet");
        RecyclerView list = main.findViewById(R.id.rv_chat_list);
        View row = rowTitled(list, "Planning meet");
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        int join = -1;
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (main.getString(R.string.rooms_join).equals(menu.getListView().getAdapter().getItem(i).toString())) join = i;
        }
        shadowOf(menu).clickOnItem(join);

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent meeting = shadowOf(main).getNextStartedActivity();
        assertEquals(MeetActivity.class.getName(), meeting.getComponent().getClassName());
        JSONObject kept = null;
        for (JSONObject event : server.events.values()) if ("Planning meet".equals(event.getString("name"))) kept = event;
        String meetId = kept.getString("belrazoMeetId");
        assertEquals(meetId, meeting.getStringExtra(MeetActivity.EXTRA_MEET_ID));
        assertEquals("Planning meet", ChatService.get().meets.get(meetId).topic);
    }
}
