package com.evrizo.mobile.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.calls.SignedInPhone;
import static com.evrizo.mobile.android.calls.SignedInPhone.waitFor;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.voip.VoipForegroundService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A VoIP push reaches FirebaseMessageReceiver as Firebase hands it over; the engine rings,
 * the call's foreground service shows the call notification, and its answer and hang-up actions
 * reach the call through MainFragmentActivity's action receiver. With VoIP on Wi-Fi only, a call
 * pushed while on mobile data is withdrawn from the phone's SIP instance.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IncomingCallPushTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void signedInWithVoip() throws Exception {
        SignedInPhone.prepare(server, true);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The data message Firebase delivers for an offered VoIP call, handed to the service as Firebase does. */
    private static void deliverCallPush(String callId) {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", context.getString(R.string.gcm_defaultSenderId))
                .putExtra("google.message_id", "0:" + callId)
                .putExtra("callId", callId)
                .putExtra("X-Evrizo-CTI-Call-ID", "cti-" + callId)
                .putExtra("remotePartyDisplayName", "Bert")
                .putExtra("remotePartyDisplayNumber", "+3225550101")
                .putExtra("remotePartyId", "bert@example.org");
        FirebaseMessageReceiver receiver = Robolectric.buildService(FirebaseMessageReceiver.class).create().get();
        receiver.handleIntent(push);
    }

    /** Runs the foreground service for the last start intent the app sent it, as the system would. */
    private static Notification runForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && VoipForegroundService.class.getName().equals(i.getComponent().getClassName())) last = i;
        }
        assertNotNull(last);
        ServiceController<VoipForegroundService> service = Robolectric.buildService(VoipForegroundService.class, last).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static Call call(Engine engine, String callId) {
        for (Call c : engine.getCallService().getCalls()) {
            if (callId.equals(c.getCallId())) return c;
        }
        return null;
    }

    @Test
    public void pushedCallRingsAndIsAnsweredFromItsNotification() throws Exception {
        SignedInPhone.mainScreen();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();

        deliverCallPush("call-77");
        waitFor(() -> call(engine, "call-77") != null && call(engine, "call-77").getCallState() == Call.CallStates.Ringing);
        Call call = call(engine, "call-77");
        assertTrue(call.isIncoming());

        Notification ringing = runForegroundService();
        assertEquals("Bert", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, ringing.actions.length);
        ringing.actions[1].actionIntent.send();
        waitFor(() -> call.getCallState() == Call.CallStates.Connected);

        Notification connected = runForegroundService();
        assertEquals(1, connected.actions.length);
        connected.actions[0].actionIntent.send();
        waitFor(() -> call(engine, "call-77") == null);
    }

    @Test
    public void withVoipOnWifiOnlyAPushedCallOnMobileDataIsWithdrawn() throws Exception {
        SignedInPhone.mainScreen();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        final String instance = engine.getConfiguration().getSipInstanceId();
        // What switching VoIP on in the settings sends: this SIP instance takes incoming calls.
        EvrizoApplication.getInstance().getAppCore().fetchVoipSettings(false).subscribe();
        waitFor(() -> server.sipInstances.containsKey(instance));
        AppSettings.getInstance().setInt(SettingKey.NetworkPolicy, NetworkService.NetworkPolicy.WifiOnly.getValue());

        // The server offers the call to this phone's SIP instance and pushes it; the phone is on
        // mobile data, so it withdraws the call there and doesn't ring.
        assertTrue(server.offerCall("call-78").contains(instance));
        deliverCallPush("call-78");
        waitFor(() -> !server.offeredCalls.containsKey("call-78"));
        assertNull(call(engine, "call-78"));
    }
}
