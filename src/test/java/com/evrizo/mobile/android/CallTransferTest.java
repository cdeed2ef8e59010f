/*
 * Transfers the ongoing cellular call through the server's HTTP transfer feature, driven through
 * the real dialer UI. Before each test the user is signed in, phone permissions are granted and
 * the shadow TelephonyManager reports an off-hook call. The server's open transfers and the static
 * transferInProgress flag are also reset, so no test inherits another test's transfer.
 * transferFromDialer stores a transfer policy, opens the dialer, types the digits and presses
 * transfer. Each test then watches server.transferLog, server.transfers keyed by user, and
 * CallTransferManager's in-progress flag.
 */
package com.evrizo.mobile.android;

import static com.evrizo.mobile.android.calls.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.calls.SignedInPhone;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

import voip.DialerDialog;

/**
 * Transferring the cellular call the phone is in over HTTP, from the dialer's transfer
 * button: a blind transfer is done at once; an attended one can be cancelled from its alert, and
 * is polled until the server has no transfer left.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallTransferTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** Signed in, and in a cellular call. */
    @Before
    public void inACellularCall() throws Exception {
        SignedInPhone.prepare(server, false);
        Application app = RuntimeEnvironment.getApplication();
        // These phone permissions are granted on the shadow application so the app may read the
        // call state set next.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        // Puts the phone into an off-hook call with a number, which is the cellular call state the
        // transfer tests start from.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+3225550199");
        // The open transfers and the static flag both outlive a test, so they are cleared here,
        // before each test.
        server.transfers.clear();
        CallTransferManager.transferInProgress = false;
    }

    /** Main screen with its configuration (HTTP transfer on), the dialer open, the number typed and transfer pressed. */
    private static MainFragmentActivity transferFromDialer(AppSettings.TransferPolicy policy, String number) throws Exception {
        // The policy is stored by its ordinal, so reordering TransferPolicy's constants would
        // change which policy an already stored value means.
        AppSettings.getInstance().setInt(SettingKey.UserSelectedTransfer, policy.ordinal());
        MainFragmentActivity main = SignedInPhone.mainScreen();
        // Checked after mainScreen, since the HTTP transfer path these tests drive must be
        // switched on.
        assertTrue(AppSettings.getInstance().getBoolean(SettingKey.FeatureHTTPTransfer, false));
        shadowOf(main).clickMenuItem(R.id.menu_dialer);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") != null);
        // Advances the main looper's clock by 600 ms so that the dialer's pending main-thread work
        // runs before its view is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View dialer = ((DialerDialog) main.getSupportFragmentManager().findFragmentByTag("dialer")).requireView();
        // Indexed by digit value: entry 0 is zero_key and entry 9 is nine_key.
        int[] digits = {R.id.zero_key, R.id.one_key, R.id.two_key, R.id.three_key, R.id.four_key, R.id.five_key,
                R.id.six_key, R.id.seven_key, R.id.eight_key, R.id.nine_key};
        // c - '0' turns each character into its index; for example, "2014" clicks two, zero, one
        // and then four. The number may therefore hold only the digits 0 to 9.
        for (char c : number.toCharArray()) dialer.findViewById(digits[c - '0']).performClick();
        View transfer = dialer.findViewById(R.id.transfer_button);
        assertEquals(View.VISIBLE, transfer.getVisibility());
        assertTrue(transfer.isEnabled());
        transfer.performClick();
        return main;
    }

    @Test
    public void blindTransferIsDoneAtOnce() throws Exception {
        // The log is not cleared between tests, so its size is taken first and only the entry
        // added after that point is checked.
        int before = server.transferLog.size();
        MainFragmentActivity main = transferFromDialer(AppSettings.TransferPolicy.ALWAYS_BLIND_TRANSFER, "2014");

        // Waits for both the server's new log entry and the dialer closing.
        waitFor(() -> server.transferLog.size() == before + 1 && main.getSupportFragmentManager().findFragmentByTag("dialer") == null);
        JSONObject transfer = server.transferLog.get(before);
        assertEquals("2014", transfer.getString("destination"));
        assertEquals("BLIND_TRANSFER", transfer.getString("transferType"));
        assertEquals("anna@example.org", transfer.getString("user"));
        // After a blind transfer, no transfer is left in progress and the server holds no open
        // transfer.
        assertFalse(CallTransferManager.isTransferInProgress());
        assertTrue(server.transfers.isEmpty());
    }

    @Test
    public void attendedTransferIsPolledAndCanBeCancelled() throws Exception {
        MainFragmentActivity main = transferFromDialer(AppSettings.TransferPolicy.ALWAYS_ATTENDED_TRANSFER, "2015");
        // The dialer closes once the server has given the transfer its id.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") == null);
        // The same object the server holds is kept here, so that the later wait can see its state
        // field change.
        final JSONObject transfer = server.transfers.get("anna@example.org");
        assertEquals("ATTENDED_TRANSFER", transfer.getString("transferType"));
        assertTrue(CallTransferManager.isTransferInProgress());

        // A tap on the transfer alert's cancel button.
        View banner = main.findViewById(R.id.main_alert_container);
        // A width above zero means the button has been laid out, so the centre point worked out
        // below falls on it.
        waitFor(() -> banner.findViewWithTag("transfer_cancel") != null
                && banner.findViewWithTag("transfer_cancel").findViewById(R.id.action2_button).getWidth() > 0);
        TextView cancel = banner.findViewWithTag("transfer_cancel").findViewById(R.id.action2_button);
        assertEquals(main.getString(R.string.cancel_transfer), cancel.getText().toString());
        // Checked because the tap is aimed at the button's centre, which assumes the label sits on
        // a single line.
        assertEquals(1, cancel.getLineCount());
        int[] at = new int[2];
        cancel.getLocationInWindow(at);
        // A DOWN event followed by an UP event at the button's centre, sent through the decor
        // view, forms a tap that passes through the window's normal touch dispatch. For example, a
        // button at x 100 with width 200 is tapped at x 200.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + cancel.getWidth() / 2f, at[1] + cancel.getHeight() / 2f, 0));
        }
        // The server marks the object as cancelled and removes it from its map, and the app then
        // clears its flag on its own schedule.
        waitFor(() -> "cancelled".equals(transfer.optString("state")));
        assertNull(server.transfers.get("anna@example.org"));
        waitFor(() -> !CallTransferManager.isTransferInProgress());
    }

    @Test
    public void attendedTransferEndsWhenTheServerHasNoneLeft() throws Exception {
        MainFragmentActivity main = transferFromDialer(AppSettings.TransferPolicy.ALWAYS_ATTENDED_TRANSFER, "2016");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") == null);
        assertTrue(server.transfers.containsKey("anna@example.org"));

        // The first poll finds it still running; once the user has ended the consultation the
        // next poll finds none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Twenty-five rounds of 20 ms of looper time plus a real 20 ms sleep give both the HTTP
        // poll and its main-thread follow-up time to run.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The server still holds the transfer at this point, so the app must still show it as
        // running.
        assertTrue(CallTransferManager.isTransferInProgress());
        server.completeTransfer("anna@example.org");
        // At most 60 rounds of 500 ms looper time, 30 s in all, each with a short real sleep; the
        // loop stops as soon as the flag clears.
        for (int i = 0; i < 60 && CallTransferManager.isTransferInProgress(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertFalse(CallTransferManager.isTransferInProgress());
    }

    @Test
    public void aPollThatFailsDoesNotBlockTheNextTransfer() throws Exception {
        MainFragmentActivity main = transferFromDialer(AppSettings.TransferPolicy.ALWAYS_ATTENDED_TRANSFER, "2017");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") == null);
        assertTrue(CallTransferManager.isTransferInProgress());

        // The server is out of reach when the transfer is polled; meanwhile the consultation ends.
        AppSettings.getInstance().setString(SettingKey.ServerAddress, "https://127.0.0.1:1");
        // The consultation ends while the server address points at a port that cannot be reached,
        // so a poll in that window fails.
        server.completeTransfer("anna@example.org");
        // Whether the flag clears here is not asserted; the test only needs the next transfer to
        // get through.
        for (int i = 0; i < 60 && CallTransferManager.isTransferInProgress(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }

        // Back in reach, the next transfer goes to the server.
        AppSettings.getInstance().setString(SettingKey.ServerAddress, server.getAddress());
        // The log size is taken first so that only the entry for the new transfer is checked.
        int before = server.transferLog.size();
        // A blind transfer that reaches the server shows that the failed poll left nothing
        // blocking a new transfer.
        transferFromDialer(AppSettings.TransferPolicy.ALWAYS_BLIND_TRANSFER, "2018");
        waitFor(() -> server.transferLog.size() == before + 1);
        assertEquals("2018", server.transferLog.get(before).getString("destination"));
    }
}
