/*
 * Exercises conferences with the engine really signed in against a local TelephonyServer. signIn
 * activates the device with a password, copies the activation's ticket, domain and user into
 * AppSettings and logs the engine in, and each test does this before building
 * MainFragmentActivity. Tests set organisation features on the server before signing in. restore
 * turns collaboration off and conference and conferenceEnhanced on, logs the engine out and clears
 * the settings, because the server and the engine outlive each test. The first test adds a
 * conference through the editor dialog and finds it in the list, in the engine's conference
 * service and on the details screen. The second creates a room and a conference directly, joins
 * its meeting from the room's schedule, and deletes the conference in a finally block.
 */
package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.engine.sdk.ConferenceService;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.ConferenceFactory;
import com.evrizo.engine.sdk.deviceactivation.DeviceActivationInfo;
import com.evrizo.engine.sdk.deviceactivation.DeviceType;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.belrazo.MeetActivity;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.chat.settings.BelrazoHelper;
import app.engine.EngineManager;

/**
 * Conferences: from the rooms hub the user opens the conference list, adds a conference in
 * the editor, and the engine's conference service keeps it; the list shows it, and its row opens
 * its details.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConferencesTest {

    /**
     * Started once and shared, so feature flags set by one test stay unless restore sets them
     * back.
     */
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
        com.evrizo.engine.sdk.Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        // Logging out completes asynchronously, so restore waits until the engine reports it is
        // logged out before the next signIn.
        if (engine.isLoggedIn()) {
            engine.logout();
            waitFor(() -> !engine.isLoggedIn());
        }
        AppSettings.getInstance().clearAll();
    }

    /** Activates the device with the stand-in's address, stores what sign-in stores and signs the engine in. */
    private static void signIn() throws Exception {
        EngineManager appCore = EvrizoApplication.getInstance().getAppCore();
        final Engine engine = appCore.getEngine();
        final AtomicReference<DeviceActivationInfo> activation = new AtomicReference<>();
        // Activates against the local server's address with the account, a time zone, the Android
        // device type and the password; the result arrives through the callback.
        engine.getDeviceActivationService().activateDeviceWithPassword(server.getAddress(), "anna@example.org", "Europe/Brussels",
                DeviceType.MobileAndroid, "secret", new AsyncCompletion<DeviceActivationInfo>() {
                    @Override
                    public void onSuccess(AsyncResult<DeviceActivationInfo> result) {
                        activation.set(result.getResult());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        throw new AssertionError(t);
                    }
                });
        // Blocks until the callback has stored the activation, since its user ID, domain and
        // ticket are needed for every step below.
        waitFor(() -> activation.get() != null);
        DeviceActivationInfo info = activation.get();
        engine.getConfiguration().setDeviceActivationInfo(info);
        // The server account is created only now, because its user ID and domain come from the
        // activation info.
        server.addUser(info.getUserId(), info.getDomain(), "Anna Smith", "+3225550100");
        AppSettings settings = AppSettings.getInstance();
        // Pending values are applied together by commitChanges, so the address, ticket, domain and
        // user name land as one change.
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, info.getTicket());
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, info.getDomain());
        settings.setPendingValue(AppSettings.SettingKey.UserName, info.getUserId());
        settings.commitChanges();
        // VoIP switched on in the settings, so the main screen keeps the engine signed in.
        settings.setBoolean(AppSettings.SettingKey.VoipDisabled, false);
        // The order matters: configure, then start, then login, and the login is also
        // asynchronous, so the test waits for isLoggedIn.
        appCore.configureEngine(null);
        appCore.startEngine();
        appCore.login();
        waitFor(engine::isLoggedIn);
    }

    private static List<String> conferenceTitles(MainFragmentActivity main) {
        List<String> titles = new ArrayList<>();
        LinearLayout list = main.findViewById(R.id.conferences_list_layout);
        // An absent list yields an empty result instead of throwing, and children without a title
        // view are skipped, so waitFor can poll this at any time.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.conference_title_textview);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void addingAConferenceFromTheListShowsIt() throws Exception {
        server.feature("conference", true, null);
        server.feature("conferenceEnhanced", false, null);
        signIn();
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Waits until the app's settings mirror the server's flags; enhanced defaults to true, so
        // a missing value does not pass the check.
        waitFor(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConference, false)
                && !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, true));

        waitFor(EvrizoApplication.getInstance().getAppCore().getEngine()::isLoggedIn);
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);
        shadowOf(main).clickMenuItem(R.id.menu_view_conferences);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConferenceListFragment);
        // The empty view being shown confirms the list loaded with no conferences before one is
        // added.
        waitFor(() -> main.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

        shadowOf(main).clickMenuItem(R.id.menu_add_conference);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.conference_name_input)).setText("Quarterly review");
        // The positive button submits the editor with the name typed above.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // First the UI list shows the new title, then the engine's own store is queried to check
        // the conference was really kept there.
        waitFor(() -> conferenceTitles(main).contains("Quarterly review"));
        final List<Conference> kept = new ArrayList<>();
        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConferences(new AsyncCompletion<List<Conference>>() {
            // onFailure does nothing, so a failed query only leaves kept empty and the following
            // waitFor does not pass.
            @Override public void onSuccess(AsyncResult<List<Conference>> result) { kept.addAll(result.getResult()); }
            @Override public void onFailure(Throwable t) { }
        });
        waitFor(() -> !kept.isEmpty());
        assertEquals("Quarterly review", kept.get(0).getName());

        // Its row opens its details.
        LinearLayout list = main.findViewById(R.id.conferences_list_layout);
        // The conference just added is taken to be the list's last child.
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConferenceDetailsFragment);
        assertEquals("Quarterly review", ((TextView) main.findViewById(R.id.conference_title)).getText().toString());
    }

    /** A room's conference, within ten minutes of its start, joins its meeting from the room's schedule. */
    @Test
    public void aRoomsConferenceJoinsItsMeetingFromTheSchedule() throws Exception {
        // This test needs collaboration for rooms and enhanced conferences off; restore puts both
        // back afterwards.
        server.feature("collaboration", true, null);
        server.feature("conferenceEnhanced", false, null);
        signIn();
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Room creation needs the chat link in place, so the test waits for it first.
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        String room = ChatService.get().createGroupChat("anna@example.org", "Standups").getId();
        Conference standup = ConferenceFactory.getNewConference();
        standup.setName("Daily standup");
        standup.setBinderId(room);
        // A start of now and an end 3600000 ms (one hour) later puts the conference inside its
        // join window when the schedule opens.
        standup.setStartTime(new Date());
        standup.setEndTime(new Date(System.currentTimeMillis() + 3600000));
        ConferenceService conferences = EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService();
        // get() blocks until the engine has created the conference; the result supplies both the
        // id deleted in finally and the meet id checked at the end.
        final Conference kept = conferences.createConference(standup, null).get().getResult();
        try {
            shadowOf(main).clickMenuItem(R.id.menu_rooms);
            waitFor(() -> main.findViewById(R.id.rv_chat_list) != null && RoomsTest.rowTitled(main.findViewById(R.id.rv_chat_list), "Standups") != null);
            RoomsTest.pickFromMenu(main, RoomsTest.rowTitled(main.findViewById(R.id.rv_chat_list), "Standups"), R.string.rooms_details);
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomScheduleFragment
                    && main.findViewById(R.id.button2) != null && main.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
            main.findViewById(R.id.button2).performClick();
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent meeting = shadowOf(main).getNextStartedActivity();
            assertEquals(MeetActivity.class.getName(), meeting.getComponent().getClassName());
            // The started intent must target MeetActivity and carry the created conference's meet
            // id as its extra.
            assertEquals(kept.getMeetId(), meeting.getStringExtra(MeetActivity.EXTRA_MEET_ID));
        } finally {
            // The engine keeps its conferences for this class's other test, which lists its own first.
            conferences.deleteConference(kept.getId(), null).get();
        }
    }
}
