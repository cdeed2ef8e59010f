/*
 * Tracks which audio outputs are present and switches call audio among them through the platform
 * AudioManager. start saves the mode, speakerphone and microphone state, takes transient
 * voice-call focus, enters communication mode and listens for headset plugging. stop undoes these
 * steps. Every routing decision goes through updateAudioDeviceState: it reads the outputs with
 * detectAudioDevices, picks one with chooseAudioDevice and, while running, sets the speakerphone
 * and Bluetooth SCO to match. The selected device, the user's choice and the cached device set
 * carry state between calls, and the listener passed to start hears of each change.
 */
package com.evrizo.engine.sdk.audiohandling;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.evrizo.engine.logger.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio between earpiece, speakerphone, wired headset and Bluetooth. While started it
 * holds the communication audio mode and follows headset plugging; a device the user selected wins
 * over the automatic choice (Bluetooth, then wired headset, then the default device).
 */
@TargetApi(Build.VERSION_CODES.M)
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running;
    /**
     * Stays MODE_INVALID until start saves the real mode; stop restores it only after a start.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    /**
     * Fixed at construction: EARPIECE when the device reports telephony, otherwise SPEAKER_PHONE.
     * It is the last fallback of chooseAudioDevice.
     */
    private final AudioDevice defaultAudioDevice;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    /**
     * NONE means there is no manual choice. It is cleared on each start and whenever the chosen
     * device disappears.
     */
    private AudioDevice userSelectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = new HashSet<>();

    /**
     * Each plug or unplug broadcast re-runs detection. The state extra is only logged, because
     * detection reads the outputs itself.
     */
    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "headset plug state " + intent.getIntExtra("state", 0));
            updateAudioDeviceState();
        }
    };

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public boolean isRunning() {
        return running;
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            return;
        }
        LogUtils.d(TAG, "start");
        // events is set before the first update so that the listener hears the initial device.
        events = audioManagerEvents;
        running = true;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // Resetting the selection and clearing the cached set make the first update see a change.
        // It then always routes audio and notifies the listener, because chooseAudioDevice never
        // returns NONE.
        userSelectedAudioDevice = AudioDevice.NONE;
        selectedAudioDevice = AudioDevice.NONE;
        audioDevices.clear();
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        LogUtils.d(TAG, "stop");
        // Unregisters first so that no plug broadcast re-routes audio while the saved state is
        // being restored.
        context.unregisterReceiver(wiredHeadsetReceiver);
        setBluetoothScoOn(false);
        // Restores the values saved in start. SCO is turned off, not restored.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        running = false;
        events = null;
    }

    /**
     * Only an available device can be selected; NONE returns to the automatic choice.
     */
    public void selectAudioDevice(AudioDevice device) {
        // Checked against getAudioDevices, so while stopped a fresh detection decides what is
        // available. An unavailable choice is logged and ignored.
        if (device != AudioDevice.NONE && !getAudioDevices().contains(device)) {
            LogUtils.w(TAG, "cannot select unavailable device " + device);
            return;
        }
        userSelectedAudioDevice = device;
        updateAudioDeviceState();
    }

    public Set<AudioDevice> getAudioDevices() {
        // While running, returns a copy of the cached set so that callers cannot change it; while
        // stopped, returns a new detection.
        return running ? new HashSet<>(audioDevices) : detectAudioDevices();
    }

    public AudioDevice getSelectedAudioDevice() {
        return running ? selectedAudioDevice : chooseAudioDevice(detectAudioDevices());
    }

    public String getBluetoothDeviceName() {
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return String.valueOf(info.getProductName());
            }
        }
        return null;
    }

    /**
     * Re-reads the devices, chooses one and, while started, routes audio to it. Listeners hear of
     * every change.
     */
    public void updateAudioDeviceState() {
        Set<AudioDevice> devices = detectAudioDevices();
        // Example: the user picked WIRED_HEADSET and then unplugged it. Detection now gives
        // SPEAKER_PHONE and EARPIECE, so the manual choice falls back to NONE and EARPIECE is
        // chosen on a telephony device.
        if (!devices.contains(userSelectedAudioDevice)) {
            userSelectedAudioDevice = AudioDevice.NONE;
        }
        AudioDevice device = chooseAudioDevice(devices);
        // A change is either a new device or a different available set. Both notify the listener,
        // but only a new device re-routes audio.
        boolean changed = device != selectedAudioDevice || !devices.equals(audioDevices);
        audioDevices = devices;
        // While stopped this only refreshes the cached state and touches no routing.
        if (running && device != selectedAudioDevice) {
            audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            setBluetoothScoOn(device == AudioDevice.BLUETOOTH);
        }
        selectedAudioDevice = device;
        if (changed && events != null) {
            events.onAudioDeviceChanged(selectedAudioDevice, new HashSet<>(audioDevices));
        }
    }

    /**
     * Priority is a still-available manual choice, then Bluetooth, then wired headset, then the
     * default device.
     */
    private AudioDevice chooseAudioDevice(Set<AudioDevice> devices) {
        if (userSelectedAudioDevice != AudioDevice.NONE && devices.contains(userSelectedAudioDevice)) {
            return userSelectedAudioDevice;
        }
        if (devices.contains(AudioDevice.BLUETOOTH)) {
            return AudioDevice.BLUETOOTH;
        }
        if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            return AudioDevice.WIRED_HEADSET;
        }
        return defaultAudioDevice;
    }

    private Set<AudioDevice> detectAudioDevices() {
        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        boolean wired = false;
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                    wired = true;
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
            }
        }
        // A wired headset, headphones or a USB device hides the earpiece from the set.
        if (!wired && hasEarpiece()) {
            devices.add(AudioDevice.EARPIECE);
        }
        return devices;
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void setBluetoothScoOn(boolean on) {
        // Skips when SCO already matches, so repeated updates do not restart it.
        if (on == audioManager.isBluetoothScoOn()) {
            return;
        }
        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        audioManager.setBluetoothScoOn(on);
    }
}
