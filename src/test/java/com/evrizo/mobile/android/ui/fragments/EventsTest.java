package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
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
import java.util.ArrayList;
import java.util.List;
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

    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.room_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void eventCreatedInTheHubIsKeptAndListed() throws Exception {
        server.feature("collaboration", true, null);
        server.feature("conference", false, null);
        server.feature("conferenceEnhanced", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        server.sessions.put("ticket-anna", "anna@example.org");
        AppSettings settings = AppSettings.getInstance();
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
        ((EditText) editor.findViewById(R.id.event_name_input)).setText("Team sync");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> shownTitles(list).contains("Team sync"));
        JSONObject kept = null;
        for (JSONObject event : server.events.values()) if ("Team sync".equals(event.getString("name"))) kept = event;
        assertEquals("anna@example.org", kept.getJSONObject("organizer").getString("id"));
    }
}
