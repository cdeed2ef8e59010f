/*
 * Bridges the engine's native call service to SDK listeners and places calls. Every native event
 * passes through call(), which looks up or creates the single CallImplCS for that unique id.
 * Native enums are converted to SDK enums by name, and the result goes to each registered listener
 * in order. Outgoing calls either go straight to the native service or, while Telecom is active,
 * through TelecomConnectionService, which calls back into placeTelecomCall or telecomCallFailed
 * with the same number so the caller's result listener can be found. Listener lists are
 * copy-on-write, so listeners may register or unregister while an event is being delivered.
 */
package com.evrizo.engine.sdk;

import android.content.Context;
import android.media.AudioManager;

import com.evrizo.engine.ICall;
import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.impl.CallImplCS;
import com.evrizo.engine.sdk.telecom.TelecomConnectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Places and lists calls, over the engine's native CallService, and hands the native call events
 * to the registered listeners. Each call is one CallImplCS for its whole life, so the same object
 * reaches every listener.
 */
public class CallService {
    private static final String TAG = "CallService";

    private final Engine engine;
    private final com.evrizo.engine.CallService service;
    /**
     * Wrappers by unique id; an entry lives from the first event or lookup of a call until its
     * termination has been delivered.
     */
    private final Map<String, CallImplCS> calls = new ConcurrentHashMap<>();
    private final List<CallLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<CallStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<CallPresentationListener> presentationListeners = new CopyOnWriteArrayList<>();
    private final List<CallDtmfToneListener> dtmfToneListeners = new CopyOnWriteArrayList<>();
    private final List<CallConferenceListener> conferenceListeners = new CopyOnWriteArrayList<>();
    private final List<CallsInterceptor> interceptors = new CopyOnWriteArrayList<>();
    /**
     * Results of calls handed to Telecom, by number, until Telecom creates their connection.
     */
    private final Map<String, CallOperationResultListener> telecomOperations = new ConcurrentHashMap<>();
    private TelecomConnectionService telecomConnectionService;

    private final com.evrizo.engine.CallLifecycleListener nativeLifecycleListener = new com.evrizo.engine.CallLifecycleListener() {
        @Override
        public void onCallCreated(com.evrizo.engine.Call nativeCall) {
            // Wraps the native call first, so lifecycle listeners and later events share one
            // object.
            Call call = call(nativeCall);
            for (CallLifecycleListener listener : lifecycleListeners) {
                listener.onCallCreated(call);
            }
            // Without Telecom nobody else asks for the incoming call screen.
            if (call.isIncoming() && !engine.isTelecomActive()) {
                showIncomingCallUi(call);
            }
        }

        @Override
        public void onCallTerminated(com.evrizo.engine.Call nativeCall) {
            Call call = call(nativeCall);
            for (CallLifecycleListener listener : lifecycleListeners) {
                listener.onCallTerminated(call);
            }
            // Removed only after every listener has run, so they can still look the call up; any
            // later event for the id would build a new wrapper.
            calls.remove(call.getUniqueId());
        }
    };

    private final com.evrizo.engine.CallStateListener nativeStateListener = new com.evrizo.engine.CallStateListener() {
        @Override
        public void onCallStateChanged(com.evrizo.engine.Call nativeCall, ICall.CallState state) {
            Call call = call(nativeCall);
            // Every ICall.CallState name has an equal Call.CallStates constant, so this lookup
            // succeeds; a native name without one would throw IllegalArgumentException.
            Call.CallStates callState = Call.CallStates.valueOf(state.name());
            for (CallStateListener listener : stateListeners) {
                listener.onCallStateChanged(call, callState);
            }
        }

        @Override
        public void onCallDurationChanged(com.evrizo.engine.Call nativeCall, long duration) {
            Call call = call(nativeCall);
            for (CallStateListener listener : stateListeners) {
                listener.onCallDurationChanged(call, duration);
            }
        }

        @Override
        public void onCallQualityChanged(com.evrizo.engine.Call nativeCall, double quality) {
            Call call = call(nativeCall);
            for (CallStateListener listener : stateListeners) {
                listener.onCallQualityChanged(call, quality);
            }
        }

        @Override
        public void onCallRemotePartyChanged(com.evrizo.engine.Call nativeCall) {
            Call call = call(nativeCall);
            for (CallStateListener listener : stateListeners) {
                listener.onCallRemotePartyChanged(call);
            }
        }

        @Override
        public void onCallCapabilitiesChanged(com.evrizo.engine.Call nativeCall) {
            Call call = call(nativeCall);
            for (CallStateListener listener : stateListeners) {
                listener.onCallCapabilitiesChanged(call);
            }
        }

        @Override
        public void onCallTransferStatusChanged(com.evrizo.engine.Call nativeCall, com.evrizo.engine.TransferStatus status) {
            Call call = call(nativeCall);
            // Converted by name, like the call state.
            CallStateListener.TransferStatus transferStatus = CallStateListener.TransferStatus.valueOf(status.name());
            for (CallStateListener listener : stateListeners) {
                listener.onCallTransferStatusChanged(call, transferStatus);
            }
        }
    };

    private final com.evrizo.engine.CallDtmfToneListener nativeDtmfToneListener = new com.evrizo.engine.CallDtmfToneListener() {
        @Override
        public void onDtmfTone(com.evrizo.engine.Call nativeCall, ICall.DtmfTone tone) {
            Call call = call(nativeCall);
            Call.DtmfTones dtmfTone = Call.DtmfTones.valueOf(tone.name());
            for (CallDtmfToneListener listener : dtmfToneListeners) {
                listener.onDtmfTone(call, dtmfTone);
            }
        }
    };

    private final com.evrizo.engine.CallConferenceListener nativeConferenceListener = new com.evrizo.engine.CallConferenceListener() {
        @Override
        public void onConferenceCreated(com.evrizo.engine.Call nativeCall) {
            Call call = call(nativeCall);
            for (CallConferenceListener listener : conferenceListeners) {
                listener.onConferenceCreated(call);
            }
        }

        @Override
        public void onConferenceLeave(com.evrizo.engine.Call nativeCall) {
            Call call = call(nativeCall);
            for (CallConferenceListener listener : conferenceListeners) {
                listener.onConferenceLeave(call);
            }
        }

        @Override
        public void onConferenceParticipantJoined(com.evrizo.engine.Call nativeCall, String participantId) {
            Call call = call(nativeCall);
            for (CallConferenceListener listener : conferenceListeners) {
                listener.onConferenceParticipantJoined(call, participantId);
            }
        }

        @Override
        public void onConferenceParticipantLeft(com.evrizo.engine.Call nativeCall, String participantId) {
            Call call = call(nativeCall);
            for (CallConferenceListener listener : conferenceListeners) {
                listener.onConferenceParticipantLeft(call, participantId);
            }
        }

        @Override
        public void onConferenceRequestFailed(com.evrizo.engine.Call nativeCall, com.evrizo.engine.CallConferenceRequest request) {
            Call call = call(nativeCall);
            for (CallConferenceListener listener : conferenceListeners) {
                listener.onConferenceRequestFailed(call, CallConferenceListener.CallConferenceRequest.valueOf(request.name()));
            }
        }

        @Override
        public void onConferenceRequestSucceeded(com.evrizo.engine.Call nativeCall, com.evrizo.engine.CallConferenceRequest request, String participantId) {
            Call call = call(nativeCall);
            for (CallConferenceListener listener : conferenceListeners) {
                listener.onConferenceRequestSucceeded(call, CallConferenceListener.CallConferenceRequest.valueOf(request.name()), participantId);
            }
        }
    };

    /**
     * Sets each native listener slot once here. setTelecomConnectionService comes separately, and
     * until it runs placeCall always places calls directly.
     */
    CallService(Engine engine, com.evrizo.engine.CallService service) {
        this.engine = engine;
        this.service = service;
        service.setCallLifecycleListener(nativeLifecycleListener);
        service.setCallStateListener(nativeStateListener);
        service.setCallDtmfToneListener(nativeDtmfToneListener);
        service.setCallConferenceListener(nativeConferenceListener);
    }

    /**
     * synchronized so two events for a new call on different threads cannot create two wrappers;
     * the lookup and the insert run as one step.
     */
    private synchronized CallImplCS call(com.evrizo.engine.Call nativeCall) {
        String uniqueId = nativeCall.getUniqueId();
        CallImplCS call = calls.get(uniqueId);
        if (call == null) {
            // Each wrapper gets the live interceptor list and the system audio service.
            call = new CallImplCS(nativeCall, interceptors, (AudioManager) engine.getContext().getSystemService(Context.AUDIO_SERVICE));
            calls.put(uniqueId, call);
        }
        return call;
    }

    void setTelecomConnectionService(TelecomConnectionService telecomConnectionService) {
        this.telecomConnectionService = telecomConnectionService;
    }

    /**
     * A new list of the engine's calls, oldest first.
     */
    public List<Call> getCalls() {
        // Returns a snapshot; later native changes do not show in it.
        com.evrizo.engine.Calls nativeCalls = service.getCalls();
        List<Call> result = new ArrayList<>();
        for (com.evrizo.engine.Call nativeCall : nativeCalls) {
            result.add(call(nativeCall));
        }
        // Frees the native collection after its calls have been wrapped.
        nativeCalls.delete();
        return result;
    }

    /**
     * Null when no call has that unique id.
     */
    public Call getCall(String uniqueId) {
        // Queries the native list on every lookup; a null or unknown id returns null, since equals
        // never matches it.
        for (Call call : getCalls()) {
            if (call.getUniqueId().equals(uniqueId)) {
                return call;
            }
        }
        return null;
    }

    /**
     * With Telecom active the call goes through Telecom, whose connection then places it here;
     * otherwise the engine places it at once. The listener hears the outcome either way.
     */
    public void placeCall(String number, String displayName, CallOperationResultListener listener) {
        // Without a Telecom service set, or with Telecom inactive, the call goes straight to the
        // engine.
        if (telecomConnectionService != null && engine.isTelecomActive()) {
            if (listener != null) {
                // Stored before handing off, so the listener can already be found when
                // placeTelecomCall or telecomCallFailed runs for this number.
                telecomOperations.put(number, listener);
            }
            // A fresh random UUID string goes with each request.
            if (telecomConnectionService.placeCall(number, displayName, UUID.randomUUID().toString())) {
                return;
            }
            // Refused: the stored entry is dropped and the same listener goes to the direct path,
            // so it hears one outcome.
            telecomOperations.remove(number);
            LogUtils.w(TAG, "placeCall - Telecom refused the call, placing it directly");
        }
        placeEngineCall(number, listener);
    }

    /**
     * Places the call a Telecom connection stands for; the result goes to whoever asked for it.
     */
    public Call placeTelecomCall(String number) {
        // The listener is removed as it is used; with none stored, the call is placed without
        // reporting.
        return placeEngineCall(number, telecomOperations.remove(number));
    }

    /**
     * Telecom could not create the connection for a call placed through it.
     */
    public void telecomCallFailed(String number) {
        CallOperationResultListener listener = telecomOperations.remove(number);
        if (listener != null) {
            listener.callOperationFailure(CallOperationResultListener.FailureReasons.ConnectionServiceFailure);
        }
    }

    private Call placeEngineCall(String number, CallOperationResultListener listener) {
        // A null number or a disallowed state skips the native call; a null native result also
        // counts as failure.
        com.evrizo.engine.Call nativeCall = service.isPlaceCallAllowed() && number != null ? service.placeCall(number) : null;
        if (nativeCall == null) {
            if (listener != null) {
                // The reason re-reads the allowed flag: while calls are allowed, a null or refused
                // number yields InvalidNumber; otherwise the reason is CallNotAllowed.
                listener.callOperationFailure(service.isPlaceCallAllowed()
                        ? CallOperationResultListener.FailureReasons.InvalidNumber : CallOperationResultListener.FailureReasons.CallNotAllowed);
            }
            return null;
        }
        // Wrapped before the listener runs, so the listener gets the same object later events
        // carry.
        Call call = call(nativeCall);
        if (listener != null) {
            listener.callOperationSuccess(call);
        }
        return call;
    }

    /**
     * Announces a call a push payload told of; it rings once the engine has it. A call id is
     * reported once.
     */
    public Call reportPendingIncomingCallFromPushPayload(String callId, String ctiCallId, String remotePartyDisplayName,
                                                         String remotePartyDisplayNumber, String remotePartyId, int timeoutMillis) {
        // The native call takes remotePartyId second and ctiCallId fifth, an order that differs
        // from this method's parameters. A null result means no call was reported and is returned
        // as null.
        com.evrizo.engine.Call nativeCall = service.reportPendingIncomingCall(callId, remotePartyId, remotePartyDisplayName,
                remotePartyDisplayNumber, ctiCallId, timeoutMillis);
        return nativeCall == null ? null : call(nativeCall);
    }

    /**
     * Asks the presentation listeners to show the incoming call.
     */
    public void showIncomingCallUi(Call call) {
        // Also reached from onCallCreated for incoming calls while Telecom is inactive.
        for (CallPresentationListener listener : presentationListeners) {
            listener.onShowIncomingCallUi(call);
        }
    }

    public void registerCallServiceListener(CallLifecycleListener listener) {
        // Each register method adds a listener once and ignores duplicates; unregistering a
        // listener that is not present does nothing.
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public void unregisterCallServiceListener(CallLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void registerCallStateListener(CallStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void unRegisterCallStateListener(CallStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerCallPresentationListener(CallPresentationListener listener) {
        if (!presentationListeners.contains(listener)) {
            presentationListeners.add(listener);
        }
    }

    public void unregisterCallPresentationListener(CallPresentationListener listener) {
        presentationListeners.remove(listener);
    }

    public void registerCallDtmfToneListener(CallDtmfToneListener listener) {
        if (!dtmfToneListeners.contains(listener)) {
            dtmfToneListeners.add(listener);
        }
    }

    public void unRegisterCallDtmfToneListener(CallDtmfToneListener listener) {
        dtmfToneListeners.remove(listener);
    }

    public void registerCallConferenceListener(CallConferenceListener listener) {
        if (!conferenceListeners.contains(listener)) {
            conferenceListeners.add(listener);
        }
    }

    public void unRegisterCallConferenceListener(CallConferenceListener listener) {
        conferenceListeners.remove(listener);
    }

    public void addCallsInterceptor(CallsInterceptor interceptor) {
        // Interceptors go into the list handed to every wrapper that call() creates.
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
        }
    }

    public void removeCallsInterceptor(CallsInterceptor interceptor) {
        interceptors.remove(interceptor);
    }
}
