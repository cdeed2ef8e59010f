package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A contact's row opens the contact's details: presence, today's scheduled presence (and back
 * from the whole schedule) and the history with that contact, voicemail and recording too; the
 * status menu makes the contact a favourite on the server, and the screen then shows that status;
 * a contact who lets others set the activity has it in a spinner, beside the control that opens
 * the custom activity picker.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class ContactDetailsFragmentTest {

    private static final String OWNER = "nora@example.org";
    private static final String BRAM = "bram@example.org";
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TelephonyServer.start();
        server.sessions.put("ticket", OWNER);
        server.addUser("nora", "example.org", "Nora Claes", "+3225550400");
        server.addUser("bram", "example.org", "Bram Wouters", "+3225550401");
        server.listOf(OWNER).put(BRAM, "VIP");
        server.feature("contactStatus", true, null);
        server.presences.put(BRAM, new JSONObject().put("activity", new JSONObject().put("id", "meeting").put("available", false))
                .put("note", "Back at noon"));
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        server.scheduledPresence(BRAM).add(new JSONObject().put("presenceId", "p-bram").put("activity", "meeting")
                .put("note", "Planning").put("dt-start", DateFormatter.formatIsoDate(start.getTime()))
                .put("dt-end", DateFormatter.formatIsoDate(end.getTime())).put("modifiable", false));
        server.addHistoryItem(OWNER, "MISSED_CALL", BRAM, "+3225550401", "Bram Wouters", "2026-12-15T08:00:00Z", 0, null, null);
        server.addHistoryItem(OWNER, "OUTGOING_CALL", "", "+3224447777", "", "2026-12-14T08:00:00Z", 30, null, null);
        server.addHistoryItem(OWNER, "VOICEMAIL", BRAM, "+3225550401", "Bram Wouters", "2026-12-13T08:00:00Z", 12,
                server.getAddress() + "/media/vm-bram.mp3", null);
        server.addHistoryItem(OWNER, "RECORDING", BRAM, "+3225550401", "Bram Wouters", "2026-12-12T08:00:00Z", 40,
                server.getAddress() + "/media/rec-bram.mp3", null);
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void rowOpensPresenceScheduleAndHistoryAndFavouriteGoesToTheServer() throws Exception {
        // The phone's call state tells the details screen whether a transfer is possible, and
        // with it the screen loads the contact again.
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = EvrizoApplication.getInstance().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getActiveDataSubscriptionId(), telephony);
        MainFragmentActivity main = MainScreen.open(server, "nora");
        MainScreen.waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
        String ownName = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDisplayName, "");
        shadowOf(main).clickMenuItem(R.id.menu_contacts);
        MainScreen.waitFor(() -> main.findViewById(R.id.contacts_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.contacts_recyclerview);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 0) != null);

        // The row opens Bram's details with his presence as the server has it.
        MainScreen.row(list, 0).performClick();
        MainScreen.waitFor(() -> main.findViewById(R.id.detail_header_name) != null
                && main.findViewById(R.id.presence).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Bram Wouters", ((TextView) main.findViewById(R.id.detail_header_name)).getText().toString());
        assertEquals(UserConfigManager.getInstance().getActivity("meeting").getName(),
                ((TextView) main.findViewById(R.id.activity_textview)).getText().toString());
        assertEquals("Back at noon", ((TextView) main.findViewById(R.id.noteTextField)).getText().toString());

        // Today's scheduled presence, under its month's header.
        ViewGroup future = main.findViewById(R.id.future_events);
        MainScreen.waitFor(() -> future.getChildCount() == 2);
        assertTrue(((TextView) future.getChildAt(0).findViewById(R.id.month_name_textview)).getText().toString()
                .startsWith(main.getString(R.string.today).toUpperCase(Locale.getDefault()) + " - "));
        // Syncing the contacts, Bram's among them, leaves the user's own name as it was.
        assertEquals(ownName, AppSettings.getInstance().getString(AppSettings.SettingKey.UserDisplayName, ""));

        // The history, once synced (the screen coming on fetches it), lists only the calls, voicemail
        // and recording with Bram; a tap on the voicemail opens its media bar.
        EvrizoApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ViewGroup logs = main.findViewById(R.id.logs);
        MainScreen.waitFor(() -> logs.getChildCount() == 3);
        assertTrue(((TextView) logs.getChildAt(0).findViewById(R.id.details_comhist_list_item_number)).getText()
                .toString().startsWith("+3225550401"));
        logs.getChildAt(1).performClick();
        assertEquals(android.view.View.VISIBLE, logs.getChildAt(1).findViewById(R.id.media_bar).getVisibility());

        // "More" opens Bram's presence schedule; back comes to his details again.
        main.findViewById(R.id.future_more).performClick();
        MainScreen.waitFor(() -> main.findViewById(R.id.detail_header_name) == null);
        main.getOnBackPressedDispatcher().onBackPressed();
        MainScreen.waitFor(() -> main.findViewById(R.id.detail_header_name) != null);

        // Bram lets others set his activity: after the next reload the activity is a spinner showing it.
        server.presenceAccess.put(BRAM, "WRITE");

        // The status menu's favourite entry changes Bram from VIP to favourite on the server.
        shadowOf(main).clickMenuItem(R.id.menu_add_contact);
        MainScreen.waitFor(() -> "FAVORITE".equals(server.listOf(OWNER).get(BRAM)));
        // The screen shows the status the server now has: the favourite star.
        androidx.appcompat.widget.Toolbar bar = main.findViewById(R.id.toolbar);
        MainScreen.waitFor(() -> shadowOf(bar.getMenu().findItem(R.id.actionbar_menu).getIcon()).getCreatedFromResId()
                == R.drawable.ic_navbar_star);
        android.widget.Spinner activity = main.findViewById(R.id.activity_spinner);
        MainScreen.waitFor(() -> activity.isShown() && activity.getSelectedView() != null);
        assertEquals(UserConfigManager.getInstance().getActivity("meeting").getName(),
                ((TextView) activity.getSelectedView().findViewById(R.id.text1)).getText().toString());

        // The control beside the spinner reads "Custom activity" and opens the custom activity picker.
        ArrayList<View> custom = new ArrayList<>();
        main.findViewById(R.id.activity_spinner_layout).findViewsWithText(custom, main.getString(R.string.custom_activity),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, custom.size());
        custom.get(0).performClick();
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("endtimefragment") instanceof SetPresenceEndTimeFragment);
    }
}
