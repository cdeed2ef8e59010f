/*
 * Runs one shared call coordinator that receives call lifecycle, state and interception callbacks
 * from the engine and turns them into Intents for a registered IntentSink. setCallbackListener
 * must be called before any callback that sends an Intent, because those sends do not check the
 * sink for null. Answer or hangup requests made while a call is still pending are stored by call
 * id and replayed when any call reaches state ordinal 3; any termination also clears them. The
 * query helpers read the engine's call list through getSortedCalls, oldest first, and classify
 * each call by its state to pick the primary, held or first-in-state call.
 */
package com.evrizo.mobile.android;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallLifecycleListener;
import com.evrizo.engine.sdk.CallService;
import com.evrizo.engine.sdk.CallStateListener;
import com.evrizo.engine.sdk.CallsInterceptor;
import com.evrizo.engine.sdk.Engine;

import contactsync.ContactsRepository;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallManager implements CallLifecycleListener, CallStateListener, CallsInterceptor {

    public enum PendingCallAction {
        ANSWERED,
        HANGUP
    }

    /**
     * Created lazily by getInstance and never reset by this class.
     */
    private static CallManager instance;
    /**
     * Set through setCurrentCall and cleared in onCallTerminated only when the last remaining call
     * is Terminated.
     */
    private Call currentCall;
    private final String TAG = "VoipCallsController";

    /**
     * Receives every Intent built by the callbacks and by queuePendingAction, and stays null until
     * setCallbackListener runs.
     */
    private IntentSink callbackListener;

    /**
     * Keyed by getCallId, not getUniqueId, so findCallById can locate the call at replay time. A
     * second action for the same id overwrites the first.
     */
    private final HashMap<String, PendingCallAction> pendingActions = new HashMap<>();

    /**
     * Holds unique ids recorded at state ordinal 7. The contains check before add keeps each id in
     * the list once.
     */
    private final ArrayList<String> activeCallIds = new ArrayList<>();

    private CallManager() {
    }

    /**
     * Finds a call of the call service by its call id.
     */
    private Call findCallById(String id) {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        CallService callService = engine.getCallService();
        if (callService != null) {
            for (Call call : callService.getCalls()) {
                String callId = call.getCallId();
                // A null or empty id never matches, so the loop runs through every call and the
                // method returns null.
                if (!TextUtils.isEmpty(id) && TextUtils.equals(id, callId)) {
                    return call;
                }
            }
        }
        return null;
    }

    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }

        return instance;
    }

    /**
     * Each queued action is applied to whichever call now carries that call id. Entries whose call
     * can no longer be found are dropped without effect.
     */
    private void replayPendingActions() {
        if (!pendingActions.isEmpty()) {
            Logger2.log(TAG, "There are pending call actions to be played");

            for (Map.Entry<String, PendingCallAction> actionEntry : pendingActions.entrySet()) {
                String callId = actionEntry.getKey();
                PendingCallAction actionType = actionEntry.getValue();

                Call callToupdate = findCallById(callId);

                Logger2.log(TAG, "Replaying pending call action for : " + callId + " , " + actionType.name());

                if (callToupdate != null) {
                    switch (actionType) {
                        case ANSWERED:
                            callToupdate.answer();
                            break;
                        case HANGUP:
                            // A hangup request becomes decline for an incoming call and hangup for
                            // an outgoing one.
                            if (callToupdate.isIncoming())
                                callToupdate.decline();
                            else
                                callToupdate.hangup();

                            break;
                    }
                }
            }

            // The map is cleared after the loop ends, so each action plays at most once. Removing
            // entries inside the for-each would break the iteration.
            pendingActions.clear();
        } else {
            Logger2.log(TAG, "No pending call actions ");
        }
    }

    @Override
    public void onCallCreated(Call call) {
        Logger2.log(TAG, "onCallCreated " + call.getUniqueId());
        callbackListener.send(createCallIntent("com.evrizo.mobile.android.voipcall", call.getUniqueId()));
    }

    @Override
    public void onCallTerminated(Call call) {
        Logger2.log(TAG, "onCallTerminated " + call.getUniqueId());
        callbackListener.send(createCallIntent("com.evrizo.mobile.android.terminated", call.getUniqueId()));

        // Example: if the engine lists only the call that just ended, in state Terminated,
        // currentCall is dropped and the transfer dialog closes. If a held call is also listed,
        // both are kept.
        List<Call> sortedCalls = getSortedCalls();

        if (sortedCalls != null
                && !sortedCalls.isEmpty()
                && sortedCalls.size() == 1
                && sortedCalls.get(0).getCallState() == Call.CallStates.Terminated) {
            currentCall = null;
            CallTransferManager.dismissConfirmDialog();
        }

        // Clears every queued action, including any queued for other calls.
        pendingActions.clear();
    }

    public void setCurrentCall(Call call) {
        this.currentCall = call;

        // Only a non-null call is registered with the app core. Passing null just clears the
        // field.
        if (currentCall != null) {
            EvrizoApplication.getInstance().getAppCore().addCall(currentCall);
        }
    }

    @Override
    public void onCallStateChanged(final Call call, Call.CallStates callState) {
        Logger2.log(TAG, "onCallStateChanged : " + call.getUniqueId() + " , " + callState);

        // Cases are ordinals of Call.CallStates
        switch (callState.ordinal()) {
            // Replays the whole pending map, not only the actions for this call.
            case 3:
                replayPendingActions();
                break;
            // Ordinal 7 both notifies the sink and records the unique id. Ordinals 8 and 15 only
            // notify.
            case 7:
                callbackListener.send(createCallIntent("com.evrizo.mobile.android.update_state", call.getUniqueId()));

                if (!activeCallIds.contains(call.getUniqueId())) {
                    activeCallIds.add(call.getUniqueId());
                }
                break;
            case 8:
            case 15:
                callbackListener.send(createCallIntent("com.evrizo.mobile.android.update_state", call.getUniqueId()));
                break;
            // Removing an id that is not in the list does nothing. Ordinals not listed here are
            // ignored.
            case 6:
            case 14:
            case 16:
            case 17:
            case 18:
                activeCallIds.remove(call.getUniqueId());
                break;
        }
    }

    public void queuePendingAction(Call call, PendingCallAction actionType) {
        // Nothing is queued for a call that is not pending. Such actions are expected to go to the
        // call directly.
        if (call.isPending()) {
            Logger2.log(TAG, "Registering pending call action for "
                    + call.getUniqueId()
                    + " , " + call.getCallId()
                    + " , " + actionType.name()
                    + " , " + call.getCallState());

            pendingActions.put(call.getCallId(), actionType);

            // Close the call UI and stop the ringtone
            if (actionType == PendingCallAction.HANGUP) {
                callbackListener.send(createCallIntent("com.evrizo.mobile.android.terminated", call.getUniqueId()));
                EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().stopSound();
            }
        }
    }

    /**
     * With more than one call listed, only non-Terminated calls count against the configured
     * limit. With zero or one call, the raw list size counts. Example: limit 2 with one Terminated
     * and one Connected call gives a count of 1, so the result is true. Limit 1 with a single call
     * in any state gives 1 >= 1, so the result is false.
     */
    public boolean canAcceptCall() {
        Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();

        if (engine == null || engine.getCallService() == null) {
            return false;
        }

        int limit = engine.getConfiguration().getIncomingCallsLimit();

        int activeCalls = engine.getCallService().getCalls().size();

        if (activeCalls > 1) {
            activeCalls = 0;

            for (Call call : engine.getCallService().getCalls()) {
                if (call.getCallState() != Call.CallStates.Terminated) {
                    activeCalls++;
                }
            }

            if (activeCalls >= limit) {
                return false;
            }
        } else if (activeCalls >= limit) {
            return false;
        }

        return true;
    }

    /**
     * A lone call is returned whatever its state. Otherwise the oldest pre-connected call wins,
     * then the oldest in-progress call, and if neither exists the result is null. Example: an
     * older Connected call and a newer Ringing call give the Ringing one. An empty list falls
     * through both loops to null.
     */
    public Call getPrimaryCall() {
        List<Call> sortedCalls = getSortedCalls();
        if (sortedCalls != null && sortedCalls.size() == 1) {
            return sortedCalls.get(0);
        } else if (sortedCalls != null) {
            Call result = null;

            for (int i = 0; i < sortedCalls.size(); i++) {
                if (isPreConnected(sortedCalls.get(i))) {
                    result = sortedCalls.get(i);
                    break;
                }
            }

            if (result == null) {
                for (int i = 0; i < sortedCalls.size(); i++) {
                    if (isInProgress(sortedCalls.get(i))) {
                        return sortedCalls.get(i);
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Returns the first call whose unique id differs from the given one.
     */
    public Call getCallByUniqueId(String callUniqueId) {
        if (!TextUtils.isEmpty(callUniqueId)) {
            List<Call> sortedCalls = getSortedCalls();
            for (Call call : sortedCalls) {
                // Example: with calls A and B and A's unique id as the argument, B is returned.
                // With a single call that matches the argument, the result is null.
                if (!TextUtils.equals(call.getUniqueId(), callUniqueId)) {
                    return call;
                }
            }

        }
        return null;
    }

    public Call getFirstCallInState(Call.CallStates state) {
        if (state != null) {
            List<Call> sortedCalls = getSortedCalls();
            // The search runs only when more than one call exists. A single call in the requested
            // state still gives null, which also makes hasBlindTransferInProgress false in that
            // case.
            if (sortedCalls != null && sortedCalls.size() > 1) {
                Call call;
                for (int i = 0; i < sortedCalls.size(); i++) {
                    call = sortedCalls.get(i);
                    if (call.getCallState() == state) {
                        return call;
                    }
                }
            }
        }

        return null;
    }

    public Call getCallFromService(String callUniqueId) {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        CallService callService = engine.getCallService();

        if (callService != null) {
            // Lookup by unique id goes through the service. The result is null when the engine has
            // no call service.
            return callService.getCall(callUniqueId);
        }

        return null;
    }

    public void setCallbackListener(IntentSink callbackListener) {
        this.callbackListener = callbackListener;
    }

    public Intent createCallIntent(String action, String callId) {
        Intent intent = new Intent(action);
        // FLAG_ACTIVITY_NEW_TASK allows the Intent to start an activity from the application
        // context, as onAnswering does. setPackage limits delivery to this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("callId", callId);
        intent.setPackage(EvrizoApplication.getInstance().getPackageName());
        return intent;
    }

    public Call getHeldCall() {
        List<Call> sortedCalls = getSortedCalls();
        // Like getFirstCallInState, this needs at least two calls. It returns the oldest call that
        // is OnHold or Holding.
        if (sortedCalls != null && sortedCalls.size() > 1) {
            Call call;
            for (int i = 0; i < sortedCalls.size(); i++) {
                call = sortedCalls.get(i);
                if (call.getCallState() == Call.CallStates.OnHold
                        || call.getCallState() == Call.CallStates.Holding) {
                    return call;
                }
            }
        }

        return null;
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    /**
     * Checks only the ids recorded from state changes, not the engine's current call list.
     */
    public boolean hasCallWithId(String id) {
        if (activeCallIds.contains(id))
            return true;

        return false;
    }

    /**
     * Returns an empty string for a null call and the anonymous label for anonymous callers. When
     * there is no remote id and the display name equals the display number, for example both are
     * the same digits, the name comes from the contacts repository instead.
     */
    public String getDisplayName(Call call) {
        String displayName = "";

        if (call != null) {
            if (getInstance().isAnonymousCall(call)) {
                displayName = EvrizoApplication.getInstance().getString(R.string.anonymous);
            } else {
                String remoteId = call.getRemotePartyId();
                String remoteDisplayName = call.getRemotePartyDisplayName();
                String remoteDisplayNumber = call.getRemotePartyDisplayNumber();

                displayName = remoteDisplayName;

                if (TextUtils.isEmpty(remoteId)
                        && !TextUtils.isEmpty(remoteDisplayNumber)
                        && TextUtils.equals(remoteDisplayName, remoteDisplayNumber)) {
                    displayName = ContactsRepository.getInstance().getNameForNumber(remoteDisplayNumber);
                }
            }
        }

        return displayName;
    }

    /**
     * Sorts calls by start time
     *
     * @return sorted calls ( oldest -> newest )
     */
    public List<Call> getSortedCalls() {
        List<Call> calls = new ArrayList<>();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        CallService callService = engine.getCallService();

        if (callService != null) {
            calls = callService.getCalls();
            calls.sort(new Comparator<Call>() {
                @Override
                public int compare(Call o1, Call o2) {
                    return Long.compare(o1.getStartTime(), o2.getStartTime());
                }
            });
        }

        return calls;
    }

    public boolean hasUnfinishedCall() {
        Call primaryCall = getPrimaryCall();
        Call heldCall = getHeldCall();

        // An ended call in either slot does not count. Only a primary or held call outside
        // isCallEnded's states makes this true.
        if ((primaryCall != null && !isCallEnded(primaryCall))
                || (heldCall != null && !isCallEnded(heldCall))) {
            return true;
        }

        return false;
    }

    public boolean isAnonymousCall(Call call) {
        // The remote id is lower-cased before comparing, so differences in letter case still match
        // the anonymous address.
        return call != null
                && call.getRemotePartyId() != null
                && TextUtils.equals(
                call.getRemotePartyId().toLowerCase(),
                "anonymous@anonymous.invalid");
    }

    public boolean hasConference() {
        boolean ret = false;
        List<Call> calls = getSortedCalls();
        Iterator<Call> callIterator = calls.iterator();
        // Stops at the first conference call and skips null entries.
        while (callIterator.hasNext()) {
            Call call = callIterator.next();
            if (call != null && call.isConference()) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public boolean isCallInStates(Call call, Call.CallStates... args) {
        // Returns false for a null call, a null array or an empty argument list.
        if (args != null && call != null) {
            Call.CallStates callState = call.getCallState();
            for (Call.CallStates state : args) {
                if (callState == state) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasBlindTransferInProgress() {
        return getFirstCallInState(Call.CallStates.BlindTransferring) != null;
    }

    private boolean isInProgress(Call call) {
        boolean result = false;

        // Unlike isPreConnected, this covers Connected and Resuming and leaves out Idle.
        // getPrimaryCall uses it only as a fallback.
        switch (call.getCallState()) {
            case Calling:
            case CallingWithEarlyMedia:
            case Ringing:
            case Connecting:
            case Connected:
            case Resuming:
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onAnswered(String s) {
        Logger2.log(TAG, "onAnswered : " + s);
    }

    @Override
    public void onAnswering(String s) {
        Logger2.log(TAG, "onAnswering : " + s);
        Intent intent = createCallIntent("com.evrizo.mobile.android.voipcall", s);
        // Starting an activity from the application object relies on the NEW_TASK flag set by
        // createCallIntent.
        EvrizoApplication.getInstance().startActivity(intent);
    }

    @Override
    public void onDeclined(String s) {
        Logger2.log(TAG, "onDeclined : " + s);
    }

    @Override
    public void onDeclining(String s) {
        Logger2.log(TAG, "onDeclining : " + s);
    }

    @Override
    public void onHungUp(String s) {
        Logger2.log(TAG, "onHungUp : " + s);
    }

    @Override
    public void onHangingUp(String s) {
        Logger2.log(TAG, "onHangingUp : " + s);
    }

    public boolean isCallLive(Call call) {
        if (call != null) {
            // Cases are ordinals of Call.CallStates
            switch (call.getCallState().ordinal()) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                    return true;
            }
        }

        return false;
    }

    public boolean isCallEnded(Call call) {
        if (call != null) {
            // Also counts the in-between states Disconnecting and Declining as ended.
            switch (call.getCallState()) {
                case Disconnecting:
                case Disconnected:
                case Declined:
                case Failed:
                case Declining:
                case Terminated:
                    return true;
            }
        }

        return false;
    }

    public boolean isPreConnected(Call call) {
        if (call != null) {
            // Idle counts as pre-connected here but not as in progress.
            switch (call.getCallState()) {
                case Calling:
                case CallingWithEarlyMedia:
                case Ringing:
                case Connecting:
                case Idle:
                    return true;
            }
        }

        return false;
    }

    /**
     * The duration, quality, capability and remote-party callbacks are accepted but ignored.
     */
    @Override
    public void onCallDurationChanged(Call call, long duration) {

    }

    @Override
    public void onCallQualityChanged(Call call, double quality) {

    }

    @Override
    public void onCallCapabilitiesChanged(Call call) {

    }

    @Override
    public void onCallRemotePartyChanged(Call call) {

    }

    @Override
    public void onCallTransferStatusChanged(Call call, TransferStatus status) {
        Logger2.log(TAG, "onCallTransferStatusChanged: " + status.name());
        // Only success and failure show a toast. Every other status is only logged.
        if (status == TransferStatus.TransferSucceeded) {
            Toast.makeText(
                    EvrizoApplication.getInstance(),
                    R.string.transfer_complete,
                    Toast.LENGTH_LONG)
                    .show();
        } else if (status == CallStateListener.TransferStatus.TransferFailed) {
            Toast.makeText(EvrizoApplication.getInstance(), R.string.transfer_failed, Toast.LENGTH_LONG).show();
        }
    }

    public boolean hasCallWithCallId(String callId) {

        if (findCallById(callId) != null) {
            return true;
        }

        return false;
    }

    public boolean isCallLimitReached() {
        return !canAcceptCall();
    }

    public boolean isDialing(Call call) {
        boolean result = false;

        if (call != null) {
            // Ringing is left out here, though isPreConnected includes it.
            switch (call.getCallState()) {
                case Calling:
                case CallingWithEarlyMedia:
                case Connecting:
                    result = true;
            }
        }

        return result;
    }

    /**
     * The single outlet for every Intent this class sends through callbackListener.
     */
    public interface IntentSink {
        void send(Intent intent);
    }
}
