package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The main screen's menu opens the calls being recorded; the row's buttons save and pause the
 * recording on the server, retrying while the recorder answers 409 (five tries at most), and the
 * row, updated in place, shows the outcome.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallRecordingsFragmentTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void recordings() {
        server.recordings.clear();
        server.recorderBusy.clear();
        server.startRecording("karel@example.org", "r1", "Carla de Vries", "+3225550199");
        server.startRecording("lotte@example.org", "r2", "Dirk Peeters", "+3225550198");
    }

    /** A row that is not laid out reads as empty. */
    private static String text(View row, int id) {
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static RecyclerView openRecordings(MainFragmentActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_recordings);
        MainScreen.waitFor(() -> main.findViewById(R.id.calls_recyclerview) != null);
        RecyclerView list = main.findViewById(R.id.calls_recyclerview);
        // A header, then karel's one recorded call (lotte's is not his).
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 1) != null
                && text(MainScreen.row(list, 1), R.id.name_view).length() > 0);
        return list;
    }

    /** AppSettings is a process singleton: the next test class starts without this account and its config. */
    @After
    public void signOut() {
        server.links.remove("ucAnalyticsPortalUrl");
        AppSettings.getInstance().clearAll();
    }

    /** Before Settings has ever opened, the menu's dashboard opens the user's analytics link, not the plain address. */
    @Test
    public void dashboardOpensTheUsersLink() throws Exception {
        server.links.put("ucAnalyticsPortalUrl", "https://analytics.example.org/");
        MainFragmentActivity main = MainScreen.open(server, "karel");
        MainScreen.waitFor(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false));
        openRecordings(main);
        MainScreen.waitFor(() -> "uc-analytics".equals(AppSettings.getInstance().getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null)));
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.menu_dashboard));
        MainScreen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("https://analytics.example.org/?user=karel@example.org", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void savesAndPausesARecordingThroughABusyRecorder() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "karel");
        RecyclerView list = openRecordings(main);
        View row = MainScreen.row(list, 1);
        assertEquals(R.drawable.ic_content_pause_rec, icon(row, R.id.pause_button));
        assertEquals("Carla de Vries", text(row, R.id.name_view));
        assertEquals("+3225550199", text(row, R.id.subtitle_view));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        assertTrue(text(row, R.id.status_view).startsWith(main.getString(R.string.press_to_save_call_recording)));

        row.findViewById(R.id.save_button).performClick();
        MainScreen.waitFor(() -> server.recordings.get("r1").getBoolean("isSaved"));
        MainScreen.waitFor(() -> text(MainScreen.row(list, 1), R.id.status_view)
                .equals(main.getString(R.string.call_recording_will_be_saved)));

        // The recorder refuses twice; the app tries again and the pause lands.
        server.recorderBusy.put("r1", 2);
        MainScreen.waitFor(() -> MainScreen.row(list, 1) != null);
        MainScreen.row(list, 1).findViewById(R.id.pause_button).performClick();
        MainScreen.waitFor(() -> server.recordings.get("r1").getLong("resumedAt") == 0);
        assertEquals(Integer.valueOf(0), server.recorderBusy.get("r1"));
        MainScreen.waitFor(() -> text(MainScreen.row(list, 1), R.id.status_view).equals(main.getString(R.string.call_recording_is_paused)));
        MainScreen.waitFor(() -> icon(MainScreen.row(list, 1), R.id.pause_button) == R.drawable.ic_content_resume_rec);
        assertEquals(R.drawable.ic_content_discard_rec, icon(MainScreen.row(list, 1), R.id.save_button));
        assertFalse(server.recordings.get("r2").getLong("resumedAt") == 0);
    }

    @Test
    public void recorderThatStaysBusyIsTriedFiveTimes() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "karel");
        RecyclerView list = openRecordings(main);

        server.recorderBusy.put("r1", 10);
        MainScreen.waitFor(() -> MainScreen.row(list, 1) != null);
        MainScreen.row(list, 1).findViewById(R.id.save_button).performClick();
        MainScreen.waitFor(() -> server.recorderBusy.get("r1") == 5);
        // Five tries in all (four retries half a second apart), then the row gives up.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(5), server.recorderBusy.get("r1"));
        assertFalse(server.recordings.get("r1").getBoolean("isSaved"));
    }
}
