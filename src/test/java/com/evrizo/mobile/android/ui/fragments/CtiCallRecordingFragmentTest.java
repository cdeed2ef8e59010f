package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * With the CTI feature on, the main screen's menu opens the user's live calls as the server's
 * call state stream tells them; the row's buttons start, pause and stop the call's recording on
 * the server, and the row shows the state the stream then sends; the menu's dashboard opens the
 * analytics link the server gives by id.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CtiCallRecordingFragmentTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** AppSettings is a process singleton: the next test class starts without this account and its config. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    private static String text(View row, int id) {
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View row(RecyclerView list) {
        return MainScreen.row(list, 1);
    }

    @Test
    public void recordsPausesAndStopsALiveCall() throws Exception {
        server.addCtiCall("karel@example.org", "c1", "Carla de Vries", "+3225550199");
        server.addCtiCall("lotte@example.org", "c2", "Dirk Peeters", "+3225550198");
        // The organisation has the CTI feature on; signing in stored the user's configuration with it.
        server.feature("ctiv5", true, null);
        server.links.put("ucAnalyticsPortalUrl", "https://analytics.example.org/");
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.FeatureCTIV5, true);
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.FeatureLinksAPI, true);
        MainFragmentActivity main = MainScreen.open(server, "karel");
        shadowOf(main).clickMenuItem(R.id.menu_cti_calls);
        MainScreen.waitFor(() -> main.findViewById(R.id.cti_calls_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.cti_calls_recyclerview);
        // A header, then karel's one live call (lotte's is not his).
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && text(row(list), R.id.name_view).equals("Carla de Vries"));
        assertEquals("+3225550199", text(row(list), R.id.subtitle_view));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals(R.drawable.ic_content_start_rec, icon(row(list), R.id.start_stop_button));

        JSONObject call = server.ctiCalls.get("karel@example.org").get("c1");
        row(list).findViewById(R.id.start_stop_button).performClick();
        MainScreen.waitFor(() -> call.getBoolean("recording"));
        MainScreen.waitFor(() -> text(row(list), R.id.recording_status).equals(main.getString(R.string.personal_call_recording_started))
                && icon(row(list), R.id.start_stop_button) == R.drawable.ic_content_stop_rec);
        assertEquals(View.VISIBLE, row(list).findViewById(R.id.recording_timer).getVisibility());

        row(list).findViewById(R.id.pause_resume_button).performClick();
        MainScreen.waitFor(() -> !call.getBoolean("recording"));
        MainScreen.waitFor(() -> icon(row(list), R.id.pause_resume_button) == R.drawable.ic_content_resume_rec);

        row(list).findViewById(R.id.start_stop_button).performClick();
        MainScreen.waitFor(() -> "RECORDING_STOPPED".equals(call.optString("event")));
        MainScreen.waitFor(() -> icon(row(list), R.id.start_stop_button) == R.drawable.ic_content_start_rec
                && row(list).findViewById(R.id.pause_resume_button).getVisibility() == View.GONE);
        assertEquals(false, server.ctiCalls.get("lotte@example.org").get("c2").getBoolean("recording"));

        // The menu's dashboard, shown once the server has listed the analytics link's id, opens that link.
        MainScreen.waitFor(() -> "uc-analytics".equals(AppSettings.getInstance().getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null))
                && shadowOf(main).getOptionsMenu().findItem(R.id.menu_dashboard).isVisible());
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.menu_dashboard));
        MainScreen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("https://analytics.example.org/?user=karel@example.org", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
