/*
 * Plays call alert tones and drives the audio route from the call service's state changes. The
 * constructor registers it as a state listener. Calling and Ringing start the outbound tone, the
 * ringer or a call-waiting tone and save the audio mode. Connected stops all sound and starts the
 * route manager. Terminated picks an ended, failed or busy tone and restores the audio mode once
 * no other call is live. Route changes from AppRTCAudioManager go out to the listeners registered
 * here, and tone playback shares one MediaPlayer, one ToneGenerator and a main-thread Handler.
 */
package com.evrizo.engine.sdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.audiohandling.AppRTCAudioManager;
import com.evrizo.engine.sdk.audiohandling.AudioManagerEvents;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Call audio: alert tones (ringback, ringing, ended, failed, busy), ringer vibration, call-waiting
 * tone and the audio route, which AppRTCAudioManager applies. It follows the call service's call
 * states.
 */
public class AudioController implements CallStateListener {
    private static final String TAG = "AudioController";
    /**
     * Vibrator pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 0 in
     * startRingerVibration loops it until cancelled.
     */
    private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

    /**
     * Told when an alert tone has played all its loops.
     */
    public interface MediaPlayerCompleted {
        void onCompleted();
    }

    protected final Context context;
    protected CallService callService;
    protected AudioManager mAudioManager;
    /**
     * When false, alert tones are not played.
     */
    protected boolean enabled = true;
    protected boolean isSpeakerPhone = false;
    /**
     * Unique ids of the calls that reached Connected.
     */
    protected final Map<String, Boolean> mConnectedCalls = new ConcurrentHashMap<>();
    protected final List<AudioManagerEvents> mAudioManagerEventsListeners = new CopyOnWriteArrayList<>();

    private final AppRTCAudioManager rtcAudioManager;
    private final Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private ToneGenerator toneGenerator;
    /**
     * MODE_INVALID means no mode is saved, so restoreOldAudioMode leaves the mode alone.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean vibrationForInboundCalls = true;
    /**
     * -1 means no resource is set; playAlertTone and the Terminated branch skip a tone whose id is
     * -1.
     */
    private int outboundCallAlertTone = -1;
    private int inboundCallAlertTone = -1;
    private int endedCallAlertTone = -1;
    private int failedCallAlertTone = -1;
    private int outboundBusyCallAlertTone = -1;

    /**
     * Passed to AppRTCAudioManager.start; forwards each route change to every registered listener,
     * iterating a snapshot so listeners may unregister during the callback.
     */
    private final AudioManagerEvents rtcEvents = new AudioManagerEvents() {
        @Override
        public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
            for (AudioManagerEvents listener : mAudioManagerEventsListeners) {
                listener.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices);
            }
        }
    };

    /**
     * Registering last means the services and the route manager are already set when the first
     * state event comes in.
     */
    public AudioController(Context c, CallService cs) {
        context = c;
        callService = cs;
        mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        rtcAudioManager = AppRTCAudioManager.create(c);
        callService.registerCallStateListener(this);
    }

    public void clearCallbacks() {
        if (callService != null) {
            callService.unRegisterCallStateListener(this);
        }
    }

    public void setOutboundCallAlertToneResourceId(int resourceId) {
        outboundCallAlertTone = resourceId;
    }

    public void setInboundCallAlertToneResourceId(int resourceId) {
        inboundCallAlertTone = resourceId;
    }

    public void setEndedCallAlertToneResourceId(int resourceId) {
        endedCallAlertTone = resourceId;
    }

    public void setFailedCallAlertToneResourceId(int resourceId) {
        failedCallAlertTone = resourceId;
    }

    public void setOutboundBusyCallAlertToneResourceId(int resourceId) {
        outboundBusyCallAlertTone = resourceId;
    }

    public void setVibrationForInboundCallsEnabled(boolean enabled) {
        vibrationForInboundCalls = enabled;
    }

    // ---- Audio route ----

    public void registerAudioManagerEventsListener(AudioManagerEvents listener) {
        // Adds a listener once; registering the same object a second time is ignored.
        if (!mAudioManagerEventsListeners.contains(listener)) {
            mAudioManagerEventsListeners.add(listener);
        }
    }

    public void unRegisterAudioDevicesListener(AudioManagerEvents listener) {
        mAudioManagerEventsListeners.remove(listener);
    }

    public void startRtcAudioManager() {
        rtcAudioManager.start(rtcEvents);
    }

    public void stopRtcAudioManager() {
        rtcAudioManager.stop();
    }

    public Set<AppRTCAudioManager.AudioDevice> getAvailableAudioDevices() {
        return rtcAudioManager.getAudioDevices();
    }

    public AppRTCAudioManager.AudioDevice getSelectedAudioDevice() {
        return rtcAudioManager.getSelectedAudioDevice();
    }

    public String getBluetoothDeviceName() {
        return rtcAudioManager.getBluetoothDeviceName();
    }

    public void selectAudioDeviceOutput(AppRTCAudioManager.AudioDevice device) {
        // Only SPEAKER_PHONE sets the flag; any other device clears it.
        isSpeakerPhone = device == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
        rtcAudioManager.selectAudioDevice(device);
    }

    public void setSpeakerPhoneOn(boolean isSpeakerPhone) {
        this.isSpeakerPhone = isSpeakerPhone;
        // Turning the speaker off selects NONE rather than a specific device.
        rtcAudioManager.selectAudioDevice(isSpeakerPhone ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.NONE);
    }

    public boolean isSpeakerPhoneOn() {
        return isSpeakerPhone;
    }

    /**
     * Routes to the automatic device: Bluetooth, then wired headset, then the earpiece.
     */
    public void initAudioRoute() {
        rtcAudioManager.updateAudioDeviceState();
    }

    public void resetAudioRoute() {
        isSpeakerPhone = false;
        rtcAudioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.NONE);
    }

    /**
     * Re-reads the devices and tells the listeners the current state.
     */
    public void refreshAudioDevicesList() {
        rtcAudioManager.updateAudioDeviceState();
        // Calls the forwarder directly, so listeners get the state even when nothing changed.
        rtcEvents.onAudioDeviceChanged(getSelectedAudioDevice(), getAvailableAudioDevices());
    }

    /**
     * Reapplies a speaker choice made before the call connected, after the route manager has
     * started.
     */
    protected void applyAudioRouteSettings() {
        startRtcAudioManager();
        if (isSpeakerPhone) {
            selectAudioDeviceOutput(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        }
    }

    public void prepareConnectedCall() {
        // Stops ringback, ringer and vibration before the route manager takes over.
        stopSound();
        applyAudioRouteSettings();
    }

    protected void keepOldAudioMode() {
        // Later calls overwrite the saved mode. Ringing skips this when a call-waiting tone plays,
        // so the mode saved for the first call is kept.
        savedAudioMode = mAudioManager.getMode();
    }

    protected void restoreOldAudioMode() {
        // Restores and clears the saved mode, then stops the route manager and forgets the speaker
        // choice for the next call.
        if (savedAudioMode != AudioManager.MODE_INVALID) {
            mAudioManager.setMode(savedAudioMode);
            savedAudioMode = AudioManager.MODE_INVALID;
        }
        stopRtcAudioManager();
        isSpeakerPhone = false;
    }

    // ---- Tones ----

    /**
     * True when another call than the given one is still going on.
     */
    protected boolean shouldPlayCallWaitingTone(String uniqueId) {
        // Queries all calls each time. The given call itself is skipped, and a call in any ended
        // state does not count.
        for (Call call : callService.getCalls()) {
            if (!call.getUniqueId().equals(uniqueId) && !isEnded(call.getCallState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declined, Disconnecting, Disconnected, Terminated and Failed count as ended. OnHold and the
     * other states count as live, so a held call still triggers the call-waiting tone.
     */
    private static boolean isEnded(Call.CallStates state) {
        switch (state) {
            case Declined:
            case Disconnecting:
            case Disconnected:
            case Terminated:
            case Failed:
                return true;
            default:
                return false;
        }
    }

    protected void playDefaultTone(int toneType, int durationMs, int volume) {
        // Only one generator exists at a time; the old one is stopped and released first.
        stopDefaultTone();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
        toneGenerator.startTone(toneType, durationMs);
    }

    protected void stopDefaultTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    protected void startAlertRing() {
        // The ringtone plays only in normal ringer mode, so vibrate and silent modes get none.
        // Transient focus on the ring stream is requested before it starts.
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            playAlertTone(inboundCallAlertTone, true, -1, 0, null);
        }
    }

    protected void startRingerVibration() {
        // Vibrates in normal and vibrate modes but not in silent mode, and only when inbound
        // vibration is enabled.
        if (vibrationForInboundCalls && vibrator != null && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            vibrator.vibrate(VIBRATION_PATTERN, 0);
        }
    }

    protected void stopRinger() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    protected void restoreRinger() {
        mAudioManager.abandonAudioFocus(null);
    }

    protected void playAlertTone(int alertTone, boolean looping, int loopCount, int msIntervalBetweenLoop, MediaPlayerCompleted completed) {
        // Skips the tone when no resource is set or tones are disabled; completed is then not
        // called.
        if (alertTone != -1 && enabled) {
            playAlertToneInternal(alertTone, looping, loopCount, msIntervalBetweenLoop, completed);
        }
    }

    /**
     * Plays the raw resource loopCount times (-1: until stopped when looping), waiting
     * msIntervalBetweenLoop between plays. The inbound alert tone plays as a ringtone, the others
     * on the call's audio.
     */
    protected void playAlertToneInternal(int alertTone, boolean looping, final int loopCount, final int msIntervalBetweenLoop, final MediaPlayerCompleted completed) {
        // Stops the previous player and drops its pending restarts before building the new one.
        stopMediaPlayer();
        // Chosen by id: a resource equal to the inbound tone plays with ringtone usage, even when
        // passed for another purpose.
        boolean ringtone = alertTone == inboundCallAlertTone;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(ringtone ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        final MediaPlayer player = MediaPlayer.create(context, alertTone, attributes, mAudioManager.generateAudioSessionId());
        if (player == null) {
            LogUtils.e(TAG, "cannot play alert tone " + alertTone);
            return;
        }
        mediaPlayer = player;
        // remaining counts the plays left; a non-looping tone plays once.
        final int[] remaining = {looping ? loopCount : 1};
        // The player loops by itself only for an endless loop with no pause. Otherwise each play
        // ends in onCompletion, which restarts it.
        player.setLooping(looping && loopCount < 0 && msIntervalBetweenLoop <= 0);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Trace: looping with loopCount 3 goes from 3 to 2, 2 to 1, then 1 to 0, and calls
                // completed after three plays. loopCount 0 plays once and completes like 1. -1 is
                // never decremented, so with a pause it restarts forever.
                if (remaining[0] > 0) {
                    remaining[0]--;
                }
                if (remaining[0] != 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Restarts only if this player is still current; a newer tone or
                            // stopSound has otherwise replaced or released it.
                            if (mediaPlayer == player) {
                                player.start();
                            }
                        }
                    }, msIntervalBetweenLoop);
                } else if (completed != null) {
                    completed.onCompleted();
                }
            }
        });
        player.start();
    }

    private void stopMediaPlayer() {
        // Removes every restart posted on this handler, not only this player's.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops everything the controller may be playing: media, tone, vibration and the ringer's
     * audio focus.
     */
    public void stopSound() {
        stopMediaPlayer();
        stopDefaultTone();
        stopRinger();
        restoreRinger();
    }

    // ---- Call states ----

    @Override
    public void onCallStateChanged(final Call call, Call.CallStates callState) {
        switch (callState) {
            case Calling:
                // Outbound only; the ringback loops until Connected or Terminated calls stopSound.
                if (!call.isIncoming()) {
                    keepOldAudioMode();
                    playAlertTone(outboundCallAlertTone, true, -1, 0, null);
                }
                break;
            case Ringing:
                if (call.isIncoming()) {
                    // With another live call, a call-waiting tone of unlimited duration at volume
                    // 90 plays instead of the ringer, and the audio mode is not saved again.
                    if (shouldPlayCallWaitingTone(call.getUniqueId())) {
                        playDefaultTone(ToneGenerator.TONE_SUP_CALL_WAITING, -1, 90);
                    } else {
                        keepOldAudioMode();
                        startRingerVibration();
                        startAlertRing();
                    }
                }
                break;
            case Connected:
                prepareConnectedCall();
                // Recorded so Terminated can tell an ended call from one that never connected.
                mConnectedCalls.put(call.getUniqueId(), true);
                break;
            case Terminated:
                // Removing the id also clears it for the next call; a call that never connected
                // returns null here.
                boolean wasConnected = mConnectedCalls.remove(call.getUniqueId()) != null;
                stopSound();
                Call.CallFailure failure = call.getLastCallFailure();
                // Busy always gives the busy tone. Otherwise an outbound call that never connected
                // and has a real failure gets the failed tone, a call that was connected gets the
                // ended tone, and anything else gets none. For example, an unanswered outbound
                // call with failure Timeout gives the failed tone, and a missed incoming call
                // gives -1.
                int tone = failure == Call.CallFailure.Busy ? outboundBusyCallAlertTone
                        : !wasConnected && !call.isIncoming() && failure != null && failure != Call.CallFailure.None ? failedCallAlertTone
                        : wasConnected ? endedCallAlertTone : -1;
                // Taken now, before the tone plays, so the completion callback uses the calls
                // present at termination.
                final boolean lastCall = !shouldPlayCallWaitingTone(call.getUniqueId());
                // With a tone, the audio mode is restored only after the tone finishes; without
                // one it is restored at once if no other call is live.
                if (tone != -1 && enabled) {
                    playAlertTone(tone, false, 1, 0, new MediaPlayerCompleted() {
                        @Override
                        public void onCompleted() {
                            if (lastCall) {
                                restoreOldAudioMode();
                            }
                        }
                    });
                } else if (lastCall) {
                    restoreOldAudioMode();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallDurationChanged(Call call, long duration) {
    }

    @Override
    public void onCallQualityChanged(Call call, double quality) {
    }

    @Override
    public void onCallRemotePartyChanged(Call call) {
    }

    @Override
    public void onCallCapabilitiesChanged(Call call) {
    }

    @Override
    public void onCallTransferStatusChanged(Call call, TransferStatus status) {
    }
}
