/*
 * Controls call audio when calls run through Android's Telecom ConnectionService. Route and
 * speakerphone changes go to each call's connection rather than through the base AudioController,
 * and device state is reported back by the calls themselves. The constructor registers with
 * CallService for presentation and lifecycle events, and onCallCreated registers with each
 * CallImplCS so that onAudioStateChanged can cache the selected and available devices under
 * AUDIO_STATE_SYNC. With no calls present, the device getters and setters fall back to the base
 * class. Incoming-call sounds are posted to mCsHandler, and a Terminated state clears whatever is
 * still queued there.
 */
package com.evrizo.engine.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telecom.CallAudioState;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.audiohandling.AppRTCAudioManager;
import com.evrizo.engine.sdk.audiohandling.AudioManagerEvents;
import com.evrizo.engine.sdk.impl.CallImplCS;
import com.evrizo.engine.sdk.telecom.impl.TelecomConnectionServiceImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.O)
public class AudioControllerCS extends AudioController implements CallPresentationListener, CallLifecycleListener, CallImplCS.AudioStateChangeListener {

    private final String TAG = "AudioControllerCS";

    /**
     * These defaults hold until a call reports its audio state, and they are restored when the
     * last call terminates.
     */
    private AppRTCAudioManager.AudioDevice mSelectedAudioDevice = AppRTCAudioManager.AudioDevice.EARPIECE;
    /**
     * After a reset, mAvailableAudioDevices refers to this same set object, not a copy.
     */
    private final Set<AppRTCAudioManager.AudioDevice> mDefaultAvailableAudioDevices = new HashSet<>(Arrays.asList(
            AppRTCAudioManager.AudioDevice.EARPIECE, AppRTCAudioManager.AudioDevice.SPEAKER_PHONE));
    private Set<AppRTCAudioManager.AudioDevice> mAvailableAudioDevices = mDefaultAvailableAudioDevices;
    /**
     * Captured when a call is created and read when the incoming UI is shown; volatile makes the
     * latest write visible to other threads.
     */
    private volatile boolean mIsAnyOtherCallOngoing = false;

    /**
     * Static, so one lock is shared by every instance for guarding the device fields.
     */
    private static final Object AUDIO_STATE_SYNC = new Object();
    private static final int MSG_PLAY_TONE_SUP_CALL_WAITING = 0;
    private static final int MSG_PLAY_RINGING_TONE = 1;
    private final Handler mCsHandler;

    /**
     * Listeners are notified while the lock is held, so the device getters wait until every
     * listener returns.
     */
    @Override
    public void onAudioStateChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
        synchronized (AUDIO_STATE_SYNC) {
            this.mSelectedAudioDevice = selectedAudioDevice;
            mAvailableAudioDevices = availableAudioDevices;
            for (AudioManagerEvents audioManagerEvents : mAudioManagerEventsListeners) {
                audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices);
            }
        }
    }

    /**
     * Handler(Callback) binds to the constructing thread's Looper and throws if that thread has
     * none, so this controller must be built on a looper thread.
     */
    public AudioControllerCS(Context c, CallService cs) {
        super(c, cs);

        callService.registerCallPresentationListener(this);
        callService.registerCallServiceListener(this);
        /* Handler used to play the call waiting tone and the ringing tone */
        mCsHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_PLAY_TONE_SUP_CALL_WAITING:
                        LogUtils.d(TAG, "handleMessage MSG_PLAY_TONE_SUP_CALL_WAITING");
                        playDefaultTone(ToneGenerator.TONE_SUP_CALL_WAITING, -1, 90);
                        break;
                    case MSG_PLAY_RINGING_TONE:
                        LogUtils.d(TAG,"handleMessage MSG_PLAY_RINGING_TONE");
                        startAlertRing();
                        break;
                }
                // Unknown message codes are ignored but still reported as handled.
                return true;
            }
        });
    }

    @Override
    public void clearCallbacks() {
        super.clearCallbacks();
        if(callService != null) {
            callService.unregisterCallServiceListener(this);
            callService.unregisterCallPresentationListener(this);
        }
    }

    /**
     * Falls back to the base class when there are no calls, because the cached set only tracks
     * what calls report.
     */
    public Set<AppRTCAudioManager.AudioDevice> getAvailableAudioDevices() {
        synchronized (AUDIO_STATE_SYNC) {
            if(callService == null || callService.getCalls().isEmpty())
                return super.getAvailableAudioDevices();
            return mAvailableAudioDevices;
        }
    }

    public AppRTCAudioManager.AudioDevice getSelectedAudioDevice() {
        synchronized (AUDIO_STATE_SYNC) {
            if(callService == null || callService.getCalls().isEmpty())
                return super.getSelectedAudioDevice();
            return mSelectedAudioDevice;
        }
    }

    @Override
    protected void keepOldAudioMode() {
        // Default implementation performed during Android Telecom API call state updates
    }

    @Override
    protected void restoreOldAudioMode() {
        // Default implementation performed during Android Telecom API call state updates
    }

    /**
     * Call waiting is decided once, at creation, so later changes to other calls do not alter the
     * tone chosen for this one. Every call is assumed to be a CallImplCS; any other type throws
     * ClassCastException on the cast.
     */
    @Override
    public void onCallCreated(Call call) {
        mIsAnyOtherCallOngoing = super.shouldPlayCallWaitingTone(call.getUniqueId());
        LogUtils.d(TAG, "onCallCreated : " +  call.getUniqueId() + " , mIsAnyOtherCallOngoing : " + mIsAnyOtherCallOngoing);
        ((CallImplCS) call).registerAudioStateChangeListener(this);
    }

    @Override
    public void onCallStateChanged(Call call, Call.CallStates callState) {
        LogUtils.d(TAG, "Call State : " + callState);

        // enabled becomes the inverse of what TelecomConnectionServiceImpl.isEnabled returns, and
        // playAlertTone consults it.
        enabled = !TelecomConnectionServiceImpl.isEnabled(context);
                // Connected prepares audio and records the call. Ringing, OnHold, Resuming and
                // Holding skip the base handler entirely. Terminated first drops pending tone
                // messages and then defers to the base handler, as every other state does.
                switch (callState) {
                    case Connected:
                        prepareConnectedCall();
                        mConnectedCalls.put(call.getUniqueId(), true);
                        break;
                    case Ringing:
                    case OnHold:
                    case Resuming:
                    case Holding:
                        break;
                    case Terminated:
                        // A null token removes every pending message, including a ring delayed by
                        // 700 ms that has not yet fired.
                        mCsHandler.removeCallbacksAndMessages(null);
                        super.onCallStateChanged(call, callState);
                        break;
                    default:
                        super.onCallStateChanged(call, callState);

        }
    }

    /**
     * Resets the devices only when the ending call is the last one in the list; with two calls,
     * one ending leaves a size of 2 and the state untouched.
     */
    @Override
    public void onCallTerminated(Call call) {
        ((CallImplCS) call).unregisterAudioStateChangeListener(this);
        if (callService != null) {
            synchronized (AUDIO_STATE_SYNC) {
                List<Call> activeCalls = callService.getCalls();
                if (activeCalls.size() == 1 && activeCalls.contains(call)) {
                    mSelectedAudioDevice = AppRTCAudioManager.AudioDevice.EARPIECE;
                    mAvailableAudioDevices = mDefaultAvailableAudioDevices;
                    isSpeakerPhone
                    = false;
                }
            }
        }
    }

    /**
     * If another call was ongoing, only the call-waiting tone plays. Otherwise an incoming call
     * counts as ringing in the Ringing, Idle or Connecting state, and in vibrate mode the ring is
     * posted 700 ms after vibration starts rather than at once.
     */
    @Override
    public void onShowIncomingCallUi(Call call) {
        LogUtils.d(TAG, "onShowIncomingCallUi - call id : " + call.getUniqueId() + " , CallState : " + call.getCallState());
        if (mIsAnyOtherCallOngoing) {
            mCsHandler.sendEmptyMessage(MSG_PLAY_TONE_SUP_CALL_WAITING);
        } else {
            stopDefaultTone();
            boolean isIncomingRinging = call.isIncoming() && (call.getCallState() == Call.CallStates.Ringing || call.getCallState() == Call.CallStates.Idle ||
                    call.getCallState() == Call.CallStates.Connecting);
            LogUtils.d(TAG, "isIncomingRinging : " + isIncomingRinging);
            if (isIncomingRinging) {
                keepOldAudioMode();
                // start ring
                startRingerVibration();
                if((mAudioManager !=null) && (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)){
                    LogUtils.d(TAG, "MSG_PLAY_RINGING_TONE with delay ");
                    mCsHandler.sendEmptyMessageDelayed(MSG_PLAY_RINGING_TONE, 700L);
                }
                else {
                    LogUtils.d(TAG, "MSG_PLAY_RINGING_TONE without delay ");
                    mCsHandler.sendEmptyMessage(MSG_PLAY_RINGING_TONE);
                }
            }
        }
    }

    /**
     * Plays only when the tone id is not -1 and enabled is true, as last set by
     * onCallStateChanged.
     */
    @Override
    protected void playAlertTone(int alertTone, boolean looping, int loopCount, int msIntervalBetweenLoop, MediaPlayerCompleted completed) {
        LogUtils.d(TAG,"playAlertTone, resourceId : " + alertTone + " , looping : " + looping + ", loopCount : " + loopCount + " , startDelay : " +msIntervalBetweenLoop);
        // Ignore ringing and known telephony sounds when Telecommunications API is in use
        if (alertTone != -1 && enabled) {

            playAlertToneInternal(alertTone, looping, loopCount, msIntervalBetweenLoop, completed);
        }
    }

    /**
     * Empty override, so restoring the ringer does nothing for this controller.
     */
    @Override
    protected void restoreRinger() {

    }

    /**
     * Stops any alert sound before applying the audio route settings for the connected call.
     */
    @Override
    public void prepareConnectedCall() {
        LogUtils.d(TAG,"prepareConnectedCall");
        //stop the alert sound (if any) when call is getting connected
        stopSound();
        applyAudioRouteSettings();
    }

    /**
     * Without calls, the base controller changes the device directly. Otherwise the device is
     * mapped to a Telecom route and applied to every CallImplCS that has a connection; an unmapped
     * device, which gives route 0, changes nothing.
     */
    @Override
    public void selectAudioDeviceOutput(AppRTCAudioManager.AudioDevice device) {
        if(callService == null || callService.getCalls().isEmpty()) {
            LogUtils.e(TAG, "selectAudioDeviceOutput - no active call, but setting output device using AudioController");
            super.selectAudioDeviceOutput(device);
        }
        else {
            int csAudioRoute = getCSAudioRoute(device);
            if (csAudioRoute != 0) {
                // Change device on any of the connected calls
                for (Call call : callService.getCalls()) {
                    if(call instanceof CallImplCS && ((CallImplCS) call).getCallConnection() != null) {
                        LogUtils.i(TAG, "selectAudioDeviceOutput - setting audio route of call " + call.getUniqueId() + " to " + CallAudioState.audioRouteToString(csAudioRoute));
                        ((CallImplCS) call).getCallConnection().setAudioRoute(csAudioRoute);
                    }
                }
            }
        }
    }

    /**
     * With calls present, every call is cast to CallImplCS and given the new state, and then the
     * base flag is updated so that later reads agree.
     */
    @Override
    public void setSpeakerPhoneOn(boolean isSpeakerPhone) {
        LogUtils.i(TAG, "setSpeakerPhoneOn to " + isSpeakerPhone);
        if(callService == null || callService.getCalls().isEmpty()) {
            LogUtils.w(TAG, "setSpeakerPhoneOn - cannot set speakerphone to " + isSpeakerPhone + ", CallService not available!");
            super.setSpeakerPhoneOn(isSpeakerPhone);
        }
        else {
            for (Call call : callService.getCalls()) {
                ((CallImplCS) call).setSpeakerPhoneOn(isSpeakerPhone);
            }
            super.isSpeakerPhone = isSpeakerPhone;
        }
    }

    /**
     * Route 0 matches none of the CallAudioState route flags, so it marks a device with no Telecom
     * equivalent.
     */
    private int getCSAudioRoute(AppRTCAudioManager.AudioDevice device) {
        int csAudioRoute;
        switch (device) {
            case BLUETOOTH:
                csAudioRoute = CallAudioState.ROUTE_BLUETOOTH;
                break;
            case SPEAKER_PHONE:
                csAudioRoute = CallAudioState.ROUTE_SPEAKER;
                break;
            case EARPIECE:
                csAudioRoute = CallAudioState.ROUTE_EARPIECE;
                break;
            case WIRED_HEADSET:
                csAudioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
                break;
            default:
                // no matching route
                csAudioRoute = 0;
        }
        return csAudioRoute;
    }

    /**
     * Empty override, so stopping the ringer does nothing here.
     */
    @Override
    protected void stopRinger() {

    }
}
