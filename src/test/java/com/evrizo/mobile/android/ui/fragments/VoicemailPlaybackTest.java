package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * A voicemail row of the history plays its recording in the row's media bar: the bar shows the
 * length and the time played, a touch on the seek bar moves playback there, the play button pauses
 * it, the route button moves the sound to the loudspeaker, and play resumes it with the screen kept on.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class VoicemailPlaybackTest {

    private static final String OWNER = "pieter@example.org";
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("pieter", "example.org", "Pieter Maes", "+3225550401");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    /** The phone is online (Wi-Fi). */
    private static void onWifi() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    /** Opens the history and waits for its one row. */
    private static RecyclerView history(MainFragmentActivity main) throws Exception {
        RecyclerView list = CallLogFragmentTest.history(main);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 1 && MainScreen.row(list, 0) != null);
        return list;
    }

    private static String text(View row, int id) {
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        ImageView view = row == null ? null : row.findViewById(id);
        return view == null || view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, float x, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void voicemailPlaysSeeksPausesAndSwitchesToTheLoudspeaker() throws Exception {
        String media = server.getAddress() + "/media/vm-pieter.mp3";
        server.addHistoryItem(OWNER, "VOICEMAIL", "", "+3224446666", "", "2026-12-15T09:00:00Z", 12, media, null);
        // The phone's media player streams 12 seconds from the voicemail's address (with the ticket).
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(12000, 0);
        // It is all buffered at once (the player tells its buffering listener, as the platform's player does).
        stream.scheduleEventAtOffset(100, (player, shadow) -> {
            try {
                java.lang.reflect.Field listener = android.media.MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
                listener.setAccessible(true);
                ((android.media.MediaPlayer.OnBufferingUpdateListener) listener.get(player)).onBufferingUpdate(player, 100);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "?t=ticket"), stream);

        onWifi();

        MainFragmentActivity main = MainScreen.open(server, "pieter");
        RecyclerView list = history(main);
        assertEquals(View.GONE, MainScreen.row(list, 0).findViewById(R.id.media_bar).getVisibility());

        // Play: the bar opens with the voicemail's length, and the time played goes on.
        MainScreen.row(list, 0).findViewById(R.id.second_action_button).performClick();
        MainScreen.waitFor(() -> MainScreen.row(list, 0).findViewById(R.id.media_bar).getVisibility() == View.VISIBLE
                && "00:12".equals(text(MainScreen.row(list, 0), R.id.duration))
                && icon(MainScreen.row(list, 0), R.id.second_action_button) == R.drawable.ic_content_pause);
        MainScreen.waitFor(() -> text(MainScreen.row(list, 0), R.id.elapsed_time).compareTo("00:01") >= 0);

        // A touch at three quarters of the seek bar plays on from second 9.
        View seekBar = MainScreen.row(list, 0).findViewById(R.id.seekbar);
        MainScreen.waitFor(() -> seekBar.getVisibility() == View.VISIBLE && seekBar.getWidth() > 0);
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.75f;
        touch(seekBar, x, MotionEvent.ACTION_DOWN);
        touch(seekBar, x, MotionEvent.ACTION_UP);
        assertEquals("00:09", text(MainScreen.row(list, 0), R.id.elapsed_time));
        // The bar follows the player from there (the player moved, not just the bar).
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(text(MainScreen.row(list, 0), R.id.elapsed_time).compareTo("00:09") >= 0);

        // The play button pauses: the time played stands still.
        MainScreen.row(list, 0).findViewById(R.id.second_action_button).performClick();
        MainScreen.waitFor(() -> icon(MainScreen.row(list, 0), R.id.second_action_button) == R.drawable.ic_content_play);
        String paused = text(MainScreen.row(list, 0), R.id.elapsed_time);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(paused, text(MainScreen.row(list, 0), R.id.elapsed_time));
        assertTrue(paused.compareTo("00:11") < 0);

        // The route button moves the sound to the loudspeaker, and shows it.
        MainScreen.row(list, 0).findViewById(R.id.audio_route_button).performClick();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        MainScreen.waitFor(() -> audio.isSpeakerphoneOn()
                && icon(MainScreen.row(list, 0), R.id.audio_route_button) == R.drawable.ic_content_speaker_enabled);

        // Play again resumes it, and the screen is kept on while it plays.
        MainScreen.row(list, 0).findViewById(R.id.second_action_button).performClick();
        assertEquals(R.drawable.ic_content_pause, icon(MainScreen.row(list, 0), R.id.second_action_button));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void aVoicemailWhoseStreamBreaksOffCanBePlayedAgain() throws Exception {
        server.addUser("ines", "example.org", "Ines Peeters", "+3225550402");
        String media = server.getAddress() + "/media/vm-ines.mp3";
        server.addHistoryItem("ines@example.org", "VOICEMAIL", "", "+3224446667", "", "2026-12-16T09:00:00Z", 12, media, null);
        // The first time it plays, the stream breaks off after a second.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(12000, 0);
        final boolean[] broken = {false};
        stream.scheduleEventAtOffset(1000, (player, shadow) -> {
            if (!broken[0]) {
                broken[0] = true;
                shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "?t=ticket"), stream);
        onWifi();

        MainFragmentActivity main = MainScreen.open(server, "ines");
        RecyclerView list = history(main);
        MainScreen.row(list, 0).findViewById(R.id.second_action_button).performClick();

        // When it breaks off, the row stops loading and offers play again.
        MainScreen.waitFor(() -> broken[0] && icon(MainScreen.row(list, 0), R.id.second_action_button) == R.drawable.ic_content_play
                && MainScreen.row(list, 0).findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        // Play starts it anew, and it plays on past the break.
        MainScreen.row(list, 0).findViewById(R.id.second_action_button).performClick();
        MainScreen.waitFor(() -> icon(MainScreen.row(list, 0), R.id.second_action_button) == R.drawable.ic_content_pause
                && text(MainScreen.row(list, 0), R.id.elapsed_time).compareTo("00:02") >= 0);
    }
}
