/*
 * Checks that the user's own presence activity is fetched and that the app posts a notice once the
 * activity's expiration passes. The server is given an activity that expires two minutes from now.
 * Signing in commits the settings and builds the main screen, and a presence update then stores
 * the activity in ContactsProvider. The main looper's clock is moved forward 60 s, when no notice
 * may exist yet, and then a further 61 s, after which the notice must exist.
 */
package com.evrizo.mobile.android;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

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

import java.time.Duration;
import java.util.Date;

/**
 * The user's own presence is fetched into the app, and when its activity's end time passes the
 * user gets the "presence expired" notice naming the activity.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PersonalPresenceTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("dora", "example.org", "Dora", "+3225550144");
    }

    /** AppSettings is a process singleton: later tests start without this account and its features. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    /** The stored activity (row type 5): id and expiration. */
    private static String[] storedActivity() {
        // Scans every personal presence row and returns the first row whose type is "5".
        try (Cursor c = EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if ("5".equals(c.getString(c.getColumnIndex("type")))) {
                    return new String[] {c.getString(c.getColumnIndex("data1")), c.getString(c.getColumnIndex("data3"))};
                }
            }
        }
        // Also reached when the cursor is null or no row has type 5.
        return null;
    }

    /**
     * Returns the first posted notification whose title, text or big text equals the activity's
     * label, or null if there is none. String.valueOf turns a missing extra into "null", which
     * simply fails to match.
     */
    private static Notification expiryNotice() {
        NotificationManager manager = (NotificationManager) EvrizoApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT}) {
                if ("In a meeting".equals(String.valueOf(n.extras.getCharSequence(key)))) return n;
            }
        }
        return null;
    }

    @Test
    public void fetchedActivityExpiresWithANotice() throws Exception {
        // The expiration is 120000 ms, two minutes, after the current time, written as an ISO
        // date.
        String inTwoMinutes = DateFormatter.formatIsoDate(new Date(System.currentTimeMillis() + 120_000));
        server.presences.put("dora@example.org", new JSONObject()
                .put("activity", new JSONObject().put("id", "meeting").put("available", false).put("expiration", inTwoMinutes))
                .put("note", ""));
        // Pending values take effect together at commitChanges, which signs in before the activity
        // is built.
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "dora");
        settings.commitChanges();
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        // Waits until the user config has supplied the configured activities, before the presence
        // update is requested.
        waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());

        // After the update, the test waits for the provider to store the fetched activity, then
        // checks that the manager reports the same id.
        PersonalPresenceManager.getInstance().requestUpdate(true, true);
        waitFor(() -> storedActivity() != null && "meeting".equals(storedActivity()[0]));
        assertEquals("meeting", PersonalPresenceManager.getInstance().getActivityId());

        // Sixty seconds of looper time leaves about 60 s until the expiration, so no notice may
        // exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(expiryNotice());
        // A further 61 s brings the total to 121 s, which is past the 120 s offset, so the notice
        // must now exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull(expiryNotice());
    }
}
