/*
 * Exercises the VoIP in-call screen, `VoipDialogFragment`, against a shared `TelephonyServer`.
 * `placeCall` prepares a VoIP account and dials from the main screen's dialer. It waits for the
 * engine's call to connect, then builds a `MainFragmentActivity` from the started `voipcall`
 * intent and returns its fragment tagged `voip`. Tests press that screen's buttons and poll both
 * the engine's `Call` objects and the views, since each updates asynchronously. Each test ends its
 * calls and waits until the fragment is removed. The push test enters instead through
 * `FirebaseMessageReceiver` and the foreground service's notification.
 */
package voip;

import static com.evrizo.mobile.android.calls.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.calls.SignedInPhone;
import com.evrizo.mobile.android.firebase.FirebaseMessageReceiver;
import com.evrizo.mobile.android.voip.VoipForegroundService;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.voip.VoipContactSearchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/**
 * The in-call screen: a VoIP call placed from the dialer opens it on the call's card, named
 * by the called number, and its buttons act on the call.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InCallScreenTest {

    /**
     * Shared by all tests; users added by one test, such as in the add-call test, stay for later
     * tests.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** Dials the number on the main screen's dialer. */
    private static void dial(MainFragmentActivity main, String number) throws Exception {
        // Opens the dialer the same way as the dialer tests: poll for the `dialer` tag, then idle
        // 600 ms before using its view.
        shadowOf(main).clickMenuItem(R.id.menu_dialer);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        DialerDialog dialer = (DialerDialog) main.getSupportFragmentManager().findFragmentByTag("dialer");
        // Indexed by digit value, so `c - '0'` selects the key; only the digits 0 to 9 may be
        // passed.
        int[] digits = {R.id.zero_key, R.id.one_key, R.id.two_key, R.id.three_key, R.id.four_key, R.id.five_key,
                R.id.six_key, R.id.seven_key, R.id.eight_key, R.id.nine_key};
        for (char c : number.toCharArray()) {
            dialer.requireView().findViewById(digits[c - '0']).performClick();
        }
        // The call button is pressed last, once all digits are entered.
        dialer.requireView().findViewById(R.id.call_button).performClick();
    }

    /** Dials the number over VoIP and opens what the created call starts: the in-call screen. */
    private static VoipDialogFragment placeCall(String number) throws Exception {
        // There is no per-test setup in this class, so each test using `placeCall` prepares its
        // account here.
        SignedInPhone.prepare(server, true);
        MainFragmentActivity main = SignedInPhone.mainScreen();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        dial(main, number);
        // Requires exactly one connected call, so `placeCall` must run while the engine holds no
        // other call.
        waitFor(() -> engine.getCallService().getCalls().size() == 1
                && engine.getCallService().getCalls().get(0).getCallState() == Call.CallStates.Connected);

        Intent callScreen = null;
        // `startedActivities` is also called elsewhere only to discard earlier intents, so it
        // returns intents since its last call. The last intent with the `voipcall` action is kept.
        for (Intent i : SignedInPhone.startedActivities()) {
            if ("com.evrizo.mobile.android.voipcall".equals(i.getAction())) callScreen = i;
        }
        assertNotNull(callScreen);
        // The screen is hosted by a new `MainFragmentActivity` built from the started intent. That
        // activity adds the fragment under the `voip` tag asynchronously, hence the poll and the
        // idle before the fragment is read.
        MainFragmentActivity shown = Robolectric.buildActivity(MainFragmentActivity.class, callScreen).setup().get();
        waitFor(() -> shown.getSupportFragmentManager().findFragmentByTag("voip") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return (VoipDialogFragment) shown.getSupportFragmentManager().findFragmentByTag("voip");
    }

    @Test
    public void placedCallShowsTheCallScreenAndHangUpEndsIt() throws Exception {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        VoipDialogFragment screen = placeCall("201");
        View card = screen.requireView().findViewById(R.id.call_one);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The first card names the call by the dialled number.
        assertEquals("201", ((TextView) card.findViewById(R.id.voip_remote_name)).getText().toString());
        // Connected: the card times the call instead of showing a state.
        assertEquals(View.VISIBLE, card.findViewById(R.id.call_chronometer).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.voip_call_state).getVisibility());
        // With the call connected, the screen-wide `call_status` view is hidden as well as the
        // card's state.
        assertEquals(View.GONE, screen.requireView().findViewById(R.id.call_status).getVisibility());

        card.findViewById(R.id.hangup_button).performClick();
        // Hang-up first empties the engine's call list; the fragment then removes itself, which
        // the second wait checks.
        waitFor(() -> engine.getCallService().getCalls().isEmpty());
        waitFor(() -> !screen.isAdded());
    }

    @Test
    public void controlsHoldMuteAndSendDigitsOnTheCall() throws Exception {
        // Declared final so the polling lambdas below can read it.
        final Call call;
        VoipDialogFragment screen = placeCall("202");
        call = EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().getCalls().get(0);
        View view = screen.requireView();

        view.findViewById(R.id.mute_button).performClick();
        // Each wait checks both the engine's `Call` and the button's selected state, since the
        // button mirrors the call.
        waitFor(() -> call.isMuted() && view.findViewById(R.id.mute_button).isSelected());
        view.findViewById(R.id.mute_button).performClick();
        waitFor(() -> !call.isMuted() && !view.findViewById(R.id.mute_button).isSelected());

        view.findViewById(R.id.hold_button).performClick();
        waitFor(() -> call.getCallState() == Call.CallStates.OnHold);
        TextView state = view.findViewById(R.id.call_one).findViewById(R.id.voip_call_state);
        // While held, the card shows its state line with the `on_hold` text; releasing the hold
        // hides that line again.
        waitFor(() -> state.getVisibility() == View.VISIBLE
                && screen.getString(R.string.on_hold).equals(state.getText().toString()));
        view.findViewById(R.id.hold_button).performClick();
        waitFor(() -> call.getCallState() == Call.CallStates.Connected && state.getVisibility() == View.GONE);

        // The connected call offers its keypad and a Record control that lies whole on the screen.
        assertEquals(View.VISIBLE, view.findViewById(R.id.dialpad_button).getVisibility());
        // The clickable Record control is the parent of `record_icon`. A true
        // `getGlobalVisibleRect` whose height equals the view's height means the control is not
        // clipped top or bottom.
        View record = (View) view.findViewById(R.id.record_icon).getParent();
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(record.getGlobalVisibleRect(shown) && shown.height() == record.getHeight());
        record.performClick();
        // Recording is checked on the engine's call, and the icon's selected state must follow it.
        waitFor(() -> call.isRecording() && view.findViewById(R.id.record_icon).isSelected());
        view.findViewById(R.id.dialpad_button).performClick();
        waitFor(() -> view.findViewById(R.id.dialpad).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.dtmf_1).performClick();
        view.findViewById(R.id.dtmf_2).performClick();
        view.findViewById(R.id.dtmf_hash).performClick();
        // Each DTMF key appends its symbol to the display in press order: 1, 2, # gives `"12#"`.
        waitFor(() -> "12#".equals(((TextView) view.findViewById(R.id.dialpad_display)).getText().toString()));

        // Without Bluetooth the audio button switches the speaker on and off.
        com.evrizo.engine.sdk.AudioController audio = EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        // The current speaker state is read first, so the assert holds whichever default the audio
        // controller starts with.
        boolean speaker = audio.isSpeakerPhoneOn();
        view.findViewById(R.id.audio_button).performClick();
        assertEquals(!speaker, audio.isSpeakerPhoneOn());
        assertEquals(!speaker, view.findViewById(R.id.audio_button).isSelected());

        // Ends the call directly on the engine; the screen still closes itself once the call is
        // gone.
        call.hangup();
        waitFor(() -> !screen.isAdded());
    }

    @Test
    public void secondCallTakesTheSecondCardAndTransferJoinsTheTwo() throws Exception {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        VoipDialogFragment screen = placeCall("203");
        View view = screen.requireView();
        // Dials from the activity hosting the screen, so the second call is added while the first
        // is still connected.
        dial((MainFragmentActivity) screen.requireActivity(), "204");
        waitFor(() -> engine.getCallService().getCalls().size() == 2
                && engine.getCallService().getCalls().get(1).getCallState() == Call.CallStates.Connected);
        waitFor(() -> view.findViewById(R.id.call_two).getVisibility() == View.VISIBLE);

        View transfer = view.findViewById(R.id.transfer_button);
        // `isEnabled` serves as the polled condition, its result boxed to `Boolean`; the button
        // enables once the second call is shown.
        waitFor(transfer::isEnabled);
        transfer.performClick();
        // Transferring joins the two parties, so both calls leave the engine, and
        // `transfer_status` shows `transfer_complete`.
        waitFor(() -> engine.getCallService().getCalls().isEmpty());
        assertEquals(screen.getString(R.string.transfer_complete), ((TextView) view.findViewById(R.id.transfer_status)).getText().toString());
        waitFor(() -> !screen.isAdded());
    }

    @Test
    public void pushedCallIsAnsweredFromTheCallScreenItsNotificationOpens() throws Exception {
        // Uses no `placeCall`, since this call arrives by push. `RECORD_AUDIO` is granted before
        // the push is handled.
        SignedInPhone.prepare(server, true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SignedInPhone.mainScreen();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        // Built like a push-message delivery. `from` is the sender id from resources, and the
        // extras describe the caller and both call ids.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId))
                .putExtra("google.message_id", "0:call-88")
                .putExtra("callId", "call-88")
                .putExtra("X-Evrizo-CTI-Call-ID", "cti-call-88")
                .putExtra("remotePartyDisplayName", "Bert")
                .putExtra("remotePartyDisplayNumber", "+3225550101")
                .putExtra("remotePartyId", "bert@example.org");
        // `handleIntent` is called directly on a created service, so the message is processed
        // without any delivery by the system.
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().handleIntent(push);
        waitFor(() -> engine.getCallService().getCalls().size() == 1
                && engine.getCallService().getCalls().get(0).getCallState() == Call.CallStates.Ringing);
        final Call call = engine.getCallService().getCalls().get(0);

        // The call's foreground service posts the ringing notification; tapping it opens the call screen.
        Intent serviceStart = null;
        // Drains every started service and keeps the last `VoipForegroundService` start; running
        // that intent makes the service post its ringing notification.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && VoipForegroundService.class.getName().equals(i.getComponent().getClassName())) serviceStart = i;
        }
        // The service is created and given the start intent with flags 0 and start id 1. Its last
        // foreground notification is the ringing one.
        Notification ringing = shadowOf(Robolectric.buildService(VoipForegroundService.class, serviceStart).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        // Discards earlier intents, so the scan below sees only what tapping the notification
        // started.
        SignedInPhone.startedActivities();
        ringing.contentIntent.send();
        // Idling the looper lets the started activity from the pending intent be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = null;
        for (Intent i : SignedInPhone.startedActivities()) {
            // Keeps the intent whose `ntype` extra is 10; intents without the extra read as 0 and
            // never match.
            if (i.getIntExtra("ntype", 0) == 10) opened = i;
        }
        assertNotNull(opened);
        MainFragmentActivity shown = Robolectric.buildActivity(MainFragmentActivity.class, opened).setup().get();
        waitFor(() -> shown.getSupportFragmentManager().findFragmentByTag("voip") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VoipDialogFragment screen = (VoipDialogFragment) shown.getSupportFragmentManager().findFragmentByTag("voip");
        View card = screen.requireView().findViewById(R.id.call_one);
        // A pushed call is named by the pushed display name, not by a number.
        assertEquals("Bert", ((TextView) card.findViewById(R.id.voip_remote_name)).getText().toString());
        View answer = card.findViewById(R.id.answer_button);
        assertEquals(View.VISIBLE, answer.getVisibility());

        answer.performClick();
        // Answering connects the call and hides the answer button.
        waitFor(() -> call.getCallState() == Call.CallStates.Connected && answer.getVisibility() == View.GONE);
        card.findViewById(R.id.hangup_button).performClick();
        waitFor(() -> engine.getCallService().getCalls().isEmpty());
        waitFor(() -> !screen.isAdded());
    }

    @Test
    public void mergedCallsShowAsOneConferenceCardListingBothParties() throws Exception {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        VoipDialogFragment screen = placeCall("205");
        View view = screen.requireView();
        final Call first = engine.getCallService().getCalls().get(0);
        view.findViewById(R.id.hold_button).performClick();
        // The first call is put on hold before the second is dialled, so the two can be merged.
        waitFor(() -> first.getCallState() == Call.CallStates.OnHold);
        dial((MainFragmentActivity) screen.requireActivity(), "206");
        waitFor(() -> engine.getCallService().getCalls().size() == 2
                && engine.getCallService().getCalls().get(1).getCallState() == Call.CallStates.Connected);

        View merge = view.findViewById(R.id.merge_button);
        waitFor(merge::isEnabled);
        merge.performClick();
        // After the merge, one call remains: the first, now a conference, back in `Connected`.
        waitFor(() -> engine.getCallService().getCalls().size() == 1 && first.isConference()
                && first.getCallState() == Call.CallStates.Connected);
        View card = view.findViewById(R.id.call_one);
        // The conference shows on the first card's `conference_container` rather than as two
        // cards.
        waitFor(() -> card.findViewById(R.id.conference_container).getVisibility() == View.VISIBLE);
        android.widget.Spinner parties = card.findViewById(R.id.participant_list);
        // The header row, the two parties, and the leave row.
        assertEquals(4, parties.getAdapter().getCount());
        // Hanging up the conference call empties the engine, so the screen closes.
        first.hangup();
        waitFor(() -> !screen.isAdded());
    }

    @Test
    public void blindTransferFromTheDialerEndsTheCallOnTheScreen() throws Exception {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        VoipDialogFragment screen = placeCall("207");
        View view = screen.requireView();
        MainFragmentActivity main = (MainFragmentActivity) screen.requireActivity();
        shadowOf(main).clickMenuItem(R.id.menu_dialer);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialer") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View dialer = ((DialerDialog) main.getSupportFragmentManager().findFragmentByTag("dialer")).requireView();
        // Enters 208 without pressing call. With a call in progress, the dialer shows a transfer
        // button instead.
        for (int key : new int[]{R.id.two_key, R.id.zero_key, R.id.eight_key}) dialer.findViewById(key).performClick();
        View transfer = dialer.findViewById(R.id.transfer_button);
        assertEquals(View.VISIBLE, transfer.getVisibility());
        transfer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The transfer asks for confirmation in an `AlertDialog`; its positive button starts the
        // blind transfer.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // The transfer ends the only call, and the in-call screen reports `transfer_complete`.
        waitFor(() -> engine.getCallService().getCalls().isEmpty());
        assertEquals(screen.getString(R.string.transfer_complete), ((TextView) view.findViewById(R.id.transfer_status)).getText().toString());
        waitFor(() -> !screen.isAdded());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h800dp")
    public void addCallOpensAContactSearchWhoseContactIsCalled() throws Exception {
        // Registered before the call is placed, so the search below finds this user. It also stays
        // on the shared server for later tests.
        server.addUser("carla", "example.org", "Carla Jansen", "2031");
        VoipDialogFragment screen = placeCall("209");
        // Discards earlier intents, so the scan finds only the search activity started by
        // `add_call_button`.
        SignedInPhone.startedActivities();
        screen.requireView().findViewById(R.id.add_call_button).performClick();
        Intent search = null;
        for (Intent i : SignedInPhone.startedActivities()) {
            if (i.getComponent() != null && VoipContactSearchActivity.class.getName().equals(i.getComponent().getClassName())) search = i;
        }
        assertNotNull(search);
        VoipContactSearchActivity activity = Robolectric.buildActivity(VoipContactSearchActivity.class, search).setup().get();
        ((android.widget.EditText) activity.findViewById(R.id.search_text)).setText("carla");
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.contact_list);
        // Results load asynchronously; the search must narrow to exactly one contact.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measured at exactly 480 by 800 px and laid out, so the first row is bound as a child and
        // can be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("2031", ((TextView) list.getChildAt(0).findViewById(R.id.contact_number)).getText().toString());
        // Tapping the contact adds a call to it.
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        list.getChildAt(0).performClick();
        waitFor(() -> engine.getCallService().getCalls().size() == 2);
        // The new call is second in the engine's list and carries the contact's number.
        assertEquals("2031", engine.getCallService().getCalls().get(1).getRemotePartyDisplayNumber());
        // Both calls show (on a phone's screen): the new call's card lies below the held call's, not over it.
        View one = screen.requireView().findViewById(R.id.call_one), two = screen.requireView().findViewById(R.id.call_two);
        // `two.getTop() >= one.getBottom()` means the second card is stacked below the first, with
        // no overlap. The `h800dp` qualifier sets the screen height for this check.
        waitFor(() -> two.getVisibility() == View.VISIBLE && two.getTop() >= one.getBottom());
        // Both calls are hung up, so the screen closes.
        for (Call call : engine.getCallService().getCalls()) call.hangup();
        waitFor(() -> !screen.isAdded());
    }

    @Test
    public void somethingNearTheScreenDuringACallTurnsTheScreenOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.hardware.SensorManager sensors = app.getSystemService(android.hardware.SensorManager.class);
        android.hardware.Sensor proximity = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY);
        // The proximity sensor and wake-lock support are set up before `placeCall`, so the screen
        // finds them when it starts listening.
        shadowOf(sensors).addSensor(proximity);
        shadowOf(app.getSystemService(android.os.PowerManager.class))
                .setIsWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        VoipDialogFragment screen = placeCall("210");
        // The screen takes the most recently created wake lock; its tag identifies it as the
        // in-call screen's lock.
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertEquals("exampleapp:voip_view", shadowOf(lock).getTag());
        // The fragment itself is registered as the proximity listener.
        assertTrue(shadowOf(sensors).hasListener(screen, proximity));

        // A reading of 0 makes the screen acquire the lock; a reading of 5 makes it release the
        // lock.
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertTrue(lock.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertTrue(!lock.isHeld());
        // Ends the call on the engine, so the screen removes itself.
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().getCalls().get(0).hangup();
        waitFor(() -> !screen.isAdded());
    }
}
