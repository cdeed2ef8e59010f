/*
 * Drives the in-call audio output button and the bottom-sheet menu for picking an output route. A
 * click flips speakerphone directly when no Bluetooth device is available; otherwise it opens a
 * menu with Bluetooth, speaker and earpiece-or-headset rows and highlights the selected route. The
 * icon and label getters map the available devices and the selected device to a drawable or a
 * string. Light or dark icon variants are chosen from a flag computed once in the constructor. The
 * last dialog is kept so that dismissMenu can close it.
 */
package voip;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evrizo.engine.sdk.AudioController;
import com.evrizo.engine.sdk.audiohandling.AppRTCAudioManager.AudioDevice;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import app.ui.UiUtils;

import java.util.Set;

public class AudioRouteViewModel extends BaseObservable {
    /**
     * Null until the first menu opens and replaced each time it opens, so dismissMenu only reaches
     * the most recent dialog.
     */
    private BottomSheetDialog audioMenuDialog;
    /**
     * Computed once from the call background colour, so a colour change after construction does
     * not switch between the _w and _b icon variants.
     */
    private final boolean darkBackground;

    public AudioRouteViewModel(Context context) {
        darkBackground =
                UiUtils.isDarkBackground(ContextCompat.getColor(context, R.color.voip_background));
    }

    /**
     * With no Bluetooth device there are only two useful routes, so a toggle is enough; with
     * Bluetooth present, the route is chosen in the menu instead.
     */
    private void toggleSpeaker(final Context context, ImageView audioButton) {
        AudioController androidAudioController =
                EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        final Set<AudioDevice> audioDevices = androidAudioController.getAvailableAudioDevices();
        if (!audioDevices.contains(AudioDevice.BLUETOOTH)) {
            // Example: speaker currently off gives next = true, which turns speakerphone on and
            // marks the button selected.
            boolean next = !androidAudioController.isSpeakerPhoneOn();
            androidAudioController.setSpeakerPhoneOn(next);
            audioButton.setSelected(next);
        } else {
            showAudioDeviceMenu(context, androidAudioController, audioDevices);
            // The button is unselected because the actual choice happens later, inside the menu's
            // click handlers.
            audioButton.setSelected(false);
        }
    }

    private void showAudioDeviceMenu(Context context,
                                     final AudioController androidAudioController,
                                     final Set<AudioDevice> audioDevices) {
        // Read before the rows are built so the highlight shows the route that was active when the
        // menu opened.
        final AudioDevice activeAudioDevice = androidAudioController.getSelectedAudioDevice();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        audioMenuDialog = new BottomSheetDialog(context);

        View view = inflater.inflate(R.layout.audio_devices_list, null);
        audioMenuDialog.setContentView(view);
        LinearLayout blueToothLayout = view.findViewById(R.id.bluetooth);
        LinearLayout speakerLayout = view.findViewById(R.id.speaker);
        LinearLayout earPieceLayout = view.findViewById(R.id.earpiece);

        TextView bluetoothText = blueToothLayout.findViewById(R.id.bluetooth_text);
        TextView speakerText = speakerLayout.findViewById(R.id.speaker_text);
        TextView earpieceText = earPieceLayout.findViewById(R.id.earpiece_text);

        ImageView bluetoothImage = blueToothLayout.findViewById(R.id.bluetooth_image);
        ImageView earpieceImage = earPieceLayout.findViewById(R.id.earpiece_image);
        ImageView speakerImage = speakerLayout.findViewById(R.id.speaker_image);

        // All three labels start at normal weight so that only the row bolded in the switch below
        // stands out.
        bluetoothText.setTypeface(Typeface.create(bluetoothText.getTypeface(), Typeface.NORMAL));
        speakerText.setTypeface(Typeface.create(speakerText.getTypeface(), Typeface.NORMAL));
        earpieceText.setTypeface(Typeface.create(earpieceText.getTypeface(), Typeface.NORMAL));

        String bluetoothName = androidAudioController.getBluetoothDeviceName();
        // The device name is appended only when the controller reports one, giving the Bluetooth
        // string followed by the name in parentheses.
        if (!TextUtils.isEmpty(bluetoothName)) {
            bluetoothText.setText(context.getString(R.string.bluetooth) + " (" + bluetoothName + ")");
        }

        // When a wired headset is available, the earpiece row is relabelled and re-iconed to stand
        // for the headset.
        if (audioDevices.contains(AudioDevice.WIRED_HEADSET)) {
            earpieceText.setText(R.string.headphones);
            earpieceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_content_headset));
        }
        // Bolds, darkens and re-icons the row matching the active route; the earpiece row serves
        // both EARPIECE and WIRED_HEADSET.
        switch (activeAudioDevice) {
            case EARPIECE: {
                earpieceText.setTypeface(Typeface.create(earpieceText.getTypeface(),
                        Typeface.BOLD));
                earpieceText.setTextColor(ContextCompat.getColor(context, R.color.evrizo_black));
                earpieceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_voip_audiomenu_phone));
                break;
            }
            case WIRED_HEADSET: {
                earpieceText.setTypeface(Typeface.create(earpieceText.getTypeface(),
                        Typeface.BOLD));
                earpieceText.setTextColor(ContextCompat.getColor(context, R.color.evrizo_black));
                earpieceImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_content_audiomenu_headset));
                break;
            }
            case BLUETOOTH: {
                bluetoothText.setTypeface(Typeface.create(bluetoothText.getTypeface(),
                        Typeface.BOLD));
                bluetoothText.setTextColor(ContextCompat.getColor(context, R.color.evrizo_black));
                bluetoothImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_voip_audiomenu_bluetooth));
                break;
            }
            case SPEAKER_PHONE: {
                speakerText.setTypeface(Typeface.create(speakerText.getTypeface(),
                        Typeface.BOLD));
                speakerText.setTextColor(ContextCompat.getColor(context, R.color.evrizo_black));
                speakerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_voip_audiomenu_speaker));
                break;
            }
        }
        // Each row selects its route and closes the dialog through the audioMenuDialog field,
        // which points at this dialog until another menu is opened.
        blueToothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidAudioController.selectAudioDeviceOutput(AudioDevice.BLUETOOTH);
                audioMenuDialog.dismiss();
            }
        });
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidAudioController.selectAudioDeviceOutput(AudioDevice.SPEAKER_PHONE);
                audioMenuDialog.dismiss();
            }
        });
        earPieceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EARPIECE is preferred when both it and WIRED_HEADSET are available; if neither
                // is present, the click only closes the dialog.
                if (audioDevices.contains(AudioDevice.EARPIECE)) {
                    androidAudioController.selectAudioDeviceOutput(AudioDevice.EARPIECE);
                } else if (audioDevices.contains(AudioDevice.WIRED_HEADSET)) {
                    androidAudioController.selectAudioDeviceOutput(AudioDevice.WIRED_HEADSET);
                }
                audioMenuDialog.dismiss();
            }
        });
        audioMenuDialog.show();
    }

    /**
     * Reads the live device set and selected device from the engine, then applies the same mapping
     * as getAudioDrawable.
     */
    public Drawable getAudioIcon(Context context) {
        AudioController audioController =
                EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        return getAudioDrawable(context, audioController.getAvailableAudioDevices(),
                audioController.getSelectedAudioDevice());
    }

    /**
     * The label distinguishes routes only when Bluetooth is available, which matches
     * toggleSpeaker's two modes. Example: devices {EARPIECE, BLUETOOTH} with EARPIECE active gives
     * the phone string, while {EARPIECE, SPEAKER_PHONE} with EARPIECE active gives the speaker
     * string.
     */
    public String getAudioLabel(Context context, Set<AudioDevice> audioDevices,
                                AudioDevice activeAudioDevice) {
        if (activeAudioDevice == null) {
            return context.getString(R.string.speaker);
        }

        if (audioDevices.contains(AudioDevice.BLUETOOTH)) {
            switch (activeAudioDevice) {
                case BLUETOOTH: {
                    return context.getString(R.string.bluetooth);
                }
                case EARPIECE:
                    return context.getString(R.string.phone);
                case WIRED_HEADSET:
                    return context.getString(R.string.headphones);
                case SPEAKER_PHONE:
                    return context.getString(R.string.speaker);
                default:
                    return context.getString(R.string.speaker);
            }
        } else {
            return context.getString(R.string.speaker);
        }
    }

    /**
     * Mirrors getAudioLabel's branching. The _more_ drawables are used only when Bluetooth is
     * available, and each choice picks its _w or _b variant from darkBackground.
     */
    public Drawable getAudioDrawable(Context context,
                                     Set<AudioDevice> audioDevices,
                                     AudioDevice activeAudioDevice) {
        if (activeAudioDevice == null) {
            return darkBackground ? ContextCompat.getDrawable(context,
                    R.drawable.voip_control_speaker_w) :
                    ContextCompat.getDrawable(context,
                            R.drawable.voip_control_speaker_b);
        }

        if (audioDevices.contains(AudioDevice.BLUETOOTH)) {
            switch (activeAudioDevice) {
                case BLUETOOTH: {
                    return darkBackground ? ContextCompat.getDrawable(context,
                            R.drawable.voip_control_bluetooth_more_w) :
                            ContextCompat.getDrawable(context,
                                    R.drawable.voip_control_bluetooth_more_b);
                }
                case EARPIECE: {
                    return darkBackground ? ContextCompat.getDrawable(context,
                            R.drawable.voip_control_phone_more_w) :
                            ContextCompat.getDrawable(context,
                                    R.drawable.voip_control_phone_more_b);
                }
                case WIRED_HEADSET:
                    return darkBackground ? ContextCompat.getDrawable(context,
                            R.drawable.voip_control_headphone_more_w) :
                            ContextCompat.getDrawable(context,
                                    R.drawable.voip_control_headphone_more_b);
                case SPEAKER_PHONE:
                    return darkBackground ? ContextCompat.getDrawable(context,
                            R.drawable.voip_control_speaker_more_w) :
                            ContextCompat.getDrawable(context,
                                    R.drawable.voip_control_speaker_more_b);
                default:
                    return darkBackground ? ContextCompat.getDrawable(context,
                            R.drawable.voip_control_speaker_more_w) :
                            ContextCompat.getDrawable(context,
                                    R.drawable.voip_control_speaker_more_b);
            }
        } else {
            return darkBackground ? ContextCompat.getDrawable(context,
                    R.drawable.voip_control_speaker_w) :
                    ContextCompat.getDrawable(context,
                            R.drawable.voip_control_speaker_b);
        }
    }

    /**
     * Does nothing if no menu has been shown yet.
     */
    public void dismissMenu() {
        if (audioMenuDialog != null) {
            audioMenuDialog.dismiss();
        }
    }

    /**
     * After the toggle or menu opening, notifies data-binding observers with property id 21, the
     * same id used by CallViewModel's mute methods.
     */
    public void onAudioButtonClick(Context context, ImageView audioButton) {
        toggleSpeaker(context, audioButton);
        notifyPropertyChanged(21);
    }
}
