/*
 * Tests the app's cellular call receivers on a phone signed in without VoIP. Each test starts from
 * the setup in signedIn: account stored, call and phone-state permissions granted, and the main
 * screen showing with the mobile configuration loaded. The first test drives phone-state changes
 * and follows the transfer notification from off-hook to idle. The second sends the system's
 * ordered outgoing-call broadcast and reads the number it ends with.
 */
package com.evrizo.mobile.android.receiver;

import static com.evrizo.mobile.android.calls.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.calls.SignedInPhone;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.CallbackCallActivity;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * During a cellular call the phone-state receiver starts MidcallManager, which shows the
 * ongoing transfer notification while the call lasts (tapping it opens the dialer to transfer the
 * call) and removes it when the phone is idle; the outgoing-call receiver turns a cellular call
 * into a callback call when call setup asks for it, and leaves emergency numbers alone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CellularCallReceiversTest {

    /**
     * The notification id that the transfer notification is looked up and awaited under.
     */
    private static final int TRANSFER_NOTIFICATION = 123890;
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void signedIn() throws Exception {
        // No VoIP, so mainScreen waits only for the configuration, not for an engine sign-in.
        SignedInPhone.prepare(server, false);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        // mainScreen returns only once 112 is an emergency number, which the callback test depends
        // on.
        SignedInPhone.mainScreen();
        // Precondition: the server's configuration must turn HTTP transfer on, or no transfer
        // notification is expected.
        assertTrue(AppSettings.getInstance().getBoolean(SettingKey.FeatureHTTPTransfer, false));
    }

    /** The phone's call state changes and the system tells the app's phone-state receiver. */
    private static void phoneState(int state, String extraState) {
        Application app = RuntimeEnvironment.getApplication();
        // The telephony manager's state and the broadcast's extra are set to agree, so the
        // receiver sees the same state whichever one it reads.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, "+3225550199");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState));
    }

    @Test
    public void transferNotificationLastsAsLongAsTheCellularCall() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor(() -> shadowOf(notifications).getNotification(TRANSFER_NOTIFICATION) != null);
        // Tapping it opens the dialer with its transfer button.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(TRANSFER_NOTIFICATION).contentIntent).getSavedIntent();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, tapped).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") != null);
        View dialer = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialer")).requireView();
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.transfer_button).getVisibility());

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        waitFor(() -> shadowOf(notifications).getNotification(TRANSFER_NOTIFICATION) == null);
    }

    /** Sends the outgoing-call broadcast the system sends before a cellular call; returns the number the call goes on with. */
    private static String dialOut(String number) throws Exception {
        // The marker "unset" is used instead of null because a cancelled call leaves null as
        // result data. Null therefore has to count as a finished broadcast.
        final AtomicReference<String> result = new AtomicReference<>("unset");
        Context app = RuntimeEnvironment.getApplication();
        // The number goes in both as the extra and as the initial result data. Whatever the app's
        // receiver leaves in the result data reaches the final receiver, which runs last.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result.set(getResultData());
                    }
                }, null, Activity.RESULT_OK, number, null);
        waitFor(() -> !"unset".equals(result.get()));
        return result.get();
    }

    @Test
    public void cellularCallBecomesACallbackCall() throws Exception {
        AppSettings.getInstance().setString(SettingKey.CallSetup, "callback");
        // Drains the activities started so far, so the check below sees only those started by this
        // dial.
        SignedInPhone.startedActivities();

        // A null result means the cellular call is cancelled; the callback activity is expected to
        // take it over with the same number.
        assertNull(dialOut("2017"));
        Intent callback = null;
        for (Intent i : SignedInPhone.startedActivities()) {
            if (i.getComponent() != null && CallbackCallActivity.class.getName().equals(i.getComponent().getClassName())) callback = i;
        }
        assertNotNull(callback);
        assertEquals("2017", callback.getStringExtra("number"));

        // Emergency numbers stay cellular calls.
        assertEquals("112", dialOut("112"));
        // 112 passes through unchanged, and no callback activity is started for it.
        assertTrue(SignedInPhone.startedActivities().isEmpty());
    }
}
