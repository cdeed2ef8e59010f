/*
 * Tests the main screen's dialer against a shared `TelephonyServer`, and which path a click on the
 * call button takes. `SignedInPhone` prepares a signed-in account before each test. Helpers open
 * the dialer from the menu, press digit keys, and drain the activity intents started by the main
 * activity and by the application. Each test checks one outcome: an engine call that reaches
 * `Connected`, a `tel:` `ACTION_CALL` intent, or a `CallbackCallActivity` intent whose launch
 * makes the server record a callback request.
 */
package voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.calls.SignedInPhone;
import static com.evrizo.mobile.android.calls.SignedInPhone.waitFor;
import com.evrizo.mobile.android.ui.CallbackCallActivity;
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
import java.util.ArrayList;
import java.util.List;

/**
 * The dialer opened from the main screen's menu, and how CallManager2 places what it dials:
 * over VoIP through the engine, emergency numbers over cellular, a callback call through
 * the server when VoIP can't take it, and a plain cellular call otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DialerTest {

    /**
     * Started once for the class and shared by every test; `callbackCalls` grows across tests.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void signedIn() throws Exception {
        // Runs before every test with `false`; the VoIP test prepares again with `true` before
        // building its main screen.
        SignedInPhone.prepare(server, false);
    }

    private static void grantPhonePermissions() {
        // Only the two cellular tests grant these permissions; the other tests run without them.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
    }

    private static DialerDialog openDialer(MainFragmentActivity main) throws Exception {
        // `clickMenuItem` goes through the activity's options-menu handling. The fragment is added
        // asynchronously, so the helper polls for its tag, then idles the looper 600 ms so delayed
        // work posted when the dialog appears runs before its view is used.
        shadowOf(main).clickMenuItem(R.id.menu_dialer);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return (DialerDialog) main.getSupportFragmentManager().findFragmentByTag("dialer");
    }

    private static void dial(DialerDialog dialer, String keys) {
        // The array is indexed by digit value, so `c - '0'` maps `'0'` to `'9'` onto their key
        // ids; `"201"` presses `two_key`, `zero_key`, `one_key`. A non-digit character would index
        // outside the array and throw.
        int[] digits = {R.id.zero_key, R.id.one_key, R.id.two_key, R.id.three_key, R.id.four_key, R.id.five_key,
                R.id.six_key, R.id.seven_key, R.id.eight_key, R.id.nine_key};
        for (char c : keys.toCharArray()) {
            dialer.requireView().findViewById(digits[c - '0']).performClick();
        }
    }

    /** The activities started since the last look, first those the main screen started. */
    private static List<Intent> started(MainFragmentActivity main) {
        List<Intent> intents = new ArrayList<>();
        // Each call removes the intent it returns, so both loops drain their queues. A later call
        // returns only intents started after this one.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) intents.add(i);
        for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    private static Intent startedCall(MainFragmentActivity main) {
        // Returns the first `ACTION_CALL` intent. Any other intents drained by `started` are
        // dropped.
        for (Intent i : started(main)) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        }
        throw new AssertionError("no call started");
    }

    @Test
    public void dialledNumberIsCalledOverVoip() throws Exception {
        SignedInPhone.prepare(server, true);
        MainFragmentActivity main = SignedInPhone.mainScreen();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        DialerDialog dialer = openDialer(main);

        View call = dialer.requireView().findViewById(R.id.call_button);
        // With an empty input the call button starts disabled; entering digits enables it.
        assertTrue(!call.isEnabled());
        dial(dialer, "201");
        assertEquals("201", ((DialerEditText) dialer.requireView().findViewById(R.id.number_input)).getText().toString());
        assertTrue(call.isEnabled());
        call.performClick();

        // The engine must hold exactly one call, and that call must be `Connected`.
        waitFor(() -> engine.getCallService().getCalls().size() == 1
                && engine.getCallService().getCalls().get(0).getCallState() == Call.CallStates.Connected);
        assertEquals("201", engine.getCallService().getCalls().get(0).getRemotePartyDisplayNumber());
        // The dialer dismisses itself once the call is placed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialer"));
        engine.getCallService().getCalls().get(0).hangup();
        // Hangs up and waits until the engine has no calls, so the test ends with no open call.
        waitFor(() -> engine.getCallService().getCalls().isEmpty());
    }

    @Test
    public void emergencyNumberGoesOverCellular() throws Exception {
        grantPhonePermissions();
        MainFragmentActivity main = SignedInPhone.mainScreen();
        DialerDialog dialer = openDialer(main);
        View label = dialer.requireView().findViewById(R.id.emergency_label);
        // The emergency label starts hidden and becomes visible once the input is an emergency
        // number such as `112`.
        assertEquals(View.INVISIBLE, label.getVisibility());

        dial(dialer, "112");
        assertEquals(View.VISIBLE, label.getVisibility());
        dialer.requireView().findViewById(R.id.call_button).performClick();

        Intent call = startedCall(main);
        // The emergency call leaves as a `tel:` intent for the dialled digits, not through the
        // engine.
        assertEquals("tel:112", call.getDataString());
    }

    @Test
    public void withoutVoipACallbackCallIsRequested() throws Exception {
        // Committed before the main screen is built, so the dialer reads the `callback` setup when
        // the call button is pressed.
        AppSettings.getInstance().setPendingValue(SettingKey.CallSetup, "callback");
        AppSettings.getInstance().commitChanges();
        MainFragmentActivity main = SignedInPhone.mainScreen();
        DialerDialog dialer = openDialer(main);
        dial(dialer, "2010");
        dialer.requireView().findViewById(R.id.call_button).performClick();

        Intent callback = null;
        // Keeps the last matching intent; if none matched, `callback` stays null and the next line
        // fails the test.
        for (Intent i : started(main)) {
            if (i.getComponent() != null && CallbackCallActivity.class.getName().equals(i.getComponent().getClassName())) callback = i;
        }
        assertEquals("2010", callback.getStringExtra("number"));
        // The size is read before launch, so index `before` is exactly the request this launch
        // adds.
        int before = server.callbackCalls.size();
        Robolectric.buildActivity(CallbackCallActivity.class, callback).setup();
        waitFor(() -> server.callbackCalls.size() == before + 1);
        JSONObject requested = server.callbackCalls.get(before);
        assertEquals("2010", requested.getString("destination"));
        // The request names the account that `SignedInPhone` signed in, together with the dialled
        // destination.
        assertEquals("anna@example.org", requested.getString("user"));
    }

    @Test
    public void withDirectSetupAPlainCellularCallIsMade() throws Exception {
        grantPhonePermissions();
        // The phone's own dialer takes tel: calls.
        ResolveInfo dialerApp = new ResolveInfo();
        // Registers an activity that resolves `ACTION_CALL` for exactly `tel:2012`, the number
        // dialled below, so the app finds a handler for that call.
        dialerApp.activityInfo = new ActivityInfo();
        dialerApp.activityInfo.packageName = "com.android.phone";
        dialerApp.activityInfo.name = "com.android.phone.OutgoingCallBroadcaster";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:2012")), dialerApp);
        MainFragmentActivity main = SignedInPhone.mainScreen();
        DialerDialog dialer = openDialer(main);
        dial(dialer, "2012");
        dialer.requireView().findViewById(R.id.call_button).performClick();

        Intent call = startedCall(main);
        assertEquals("tel:2012", call.getDataString());
    }
}
