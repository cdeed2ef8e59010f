/*
 * Checks the presence menu against the presence and shortcuts the server stores for the one user
 * added when the server starts. openPresenceMenu marks the network online, signs in and opens the
 * menu. laidOut forces the shortcuts list through measure and layout on every read so freshly
 * bound rows exist, and the row readers take adapter positions from it. The test waits for the
 * header and shortcut rows to show the server's data, taps a shortcut, and waits for the server's
 * presence and diversion to change.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.annotation.ConscryptMode;

/**
 * The presence menu, opened from the main screen's menu, shows the user's current activity and
 * the shortcuts; a shortcut sets the presence and the diversion it names.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PresenceMenuTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        // Added once for the class; the After step only clears the app's settings.
        server.addUser("erik", "example.org", "Erik", "+3225550160");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    /** Signs in on a phone that is online and opens the presence menu from the main screen's menu. */
    static PresenceFragmentNew openPresenceMenu(TelephonyServer server, String user) throws Exception {
        // The active network gets the internet capability, so the app sees the phone as online
        // before sign-in.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        MainFragmentActivity main = MainScreen.open(server, user);
        // Sign-in fetches the user's activities asynchronously; the menu is opened only once that
        // list is non-empty.
        MainScreen.waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
        shadowOf(main).clickMenuItem(R.id.menu_presence);
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PresenceFragmentNew);
        return (PresenceFragmentNew) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RecyclerView laidOut(PresenceFragmentNew menu) {
        RecyclerView list = menu.getView().findViewById(R.id.shortcuts_recyclerview);
        // Exact specs of 480 by 4000 pixels give the list room to lay out its rows here, so view
        // holders exist for the positions read; without layout, findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static String shownActivity(PresenceFragmentNew menu) {
        // Position 0 is the header that holds the activity spinner and the caller ID; it is null
        // until laid out.
        View header = MainScreen.row(laidOut(menu), 0);
        if (header == null) return null;
        Object selected = ((Spinner) header.findViewById(R.id.activity_spinner)).getSelectedItem();
        // The selected spinner item is a UserActivity, and its id, such as meeting, is what the
        // checks compare.
        return selected == null ? null : ((UserActivity) selected).getId();
    }

    static String shortcutTitle(PresenceFragmentNew menu, int position) {
        View row = MainScreen.row(laidOut(menu), position);
        return row == null ? null : ((TextView) row.findViewById(R.id.shortcut_title)).getText().toString();
    }

    @Test
    public void menuShowsTheActivityAndAShortcutSetsPresenceAndDiversion() throws Exception {
        server.presence("erik@example.org").put("activity", new JSONObject().put("id", "meeting").put("available", false));
        server.shortcutsOf("erik@example.org").add(new JSONObject().put("id", "s1").put("name", "Lunch break")
                .put("activityId", "lunch").put("available", false).put("durationType", "NO_END_TIME")
                .put("durationMinutes", 0).put("order", 0).put("imageId", "ic_shortcut_pizza")
                .put("diversionPhoneNumber", "+3225550199").put("applyDiversionNumber", true));

        // Opened, the menu shows the server's activity, shortcuts and outbound caller ID without a pull.
        PresenceFragmentNew menu = openPresenceMenu(server, "erik");
        MainScreen.waitFor(() -> "meeting".equals(shownActivity(menu)));
        // In this list the single shortcut sits at adapter position 2.
        MainScreen.waitFor(() -> "Lunch break".equals(shortcutTitle(menu, 2)));
        // The header's caller ID starts with Erik's own number as added to the server.
        MainScreen.waitFor(() -> ((TextView) MainScreen.row(laidOut(menu), 0).findViewById(R.id.caller_id_text)).getText().toString().startsWith("+3225550160"));

        // Tapping the shortcut sets the activity to lunch and, since applyDiversionNumber is true,
        // sets its diversion number as well.
        MainScreen.row(laidOut(menu), 2).performClick();
        MainScreen.waitFor(() -> "lunch".equals(server.presence("erik@example.org").getJSONObject("activity").getString("id")));
        MainScreen.waitFor(() -> "+3225550199".equals(server.diversionNumbers.get("erik@example.org")));
        MainScreen.waitFor(() -> "lunch".equals(shownActivity(menu)));
        // Availability stays false, as the shortcut states.
        assertEquals(false, server.presence("erik@example.org").getJSONObject("activity").getBoolean("available"));
    }
}
