/*
 * Shows one ongoing call recording in a data-bound list row and sends its pause/resume and
 * save/discard actions through CallRecordingRepository. bind installs a new recording, and
 * applyChanges merges a Bundle of changed fields built by RecordingsDiffCallback. Both refresh the
 * call timer and reset the transient status line. Public getters supply the binding with the
 * title, subtitle and button icons, and the icon getters also re-enable buttons that an action
 * disabled. A status message stays for four seconds before the save prompt replaces it, and a
 * failed action re-enables its button and shows an error message.
 */
package app.recording;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.RecordingItemBinding;
import app.event.viewmodel.CallRecordingRepository;
import app.ui.WeakDrawableSpan;

import com.evrizo.mobile.android.ContactImageLoader;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.RecordingCallback;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class RecordingViewHolder extends RecyclerView.ViewHolder {

    private CallRecordingRepository service;
    private RecordingItemBinding binding;
    /**
     * Holds avatar-loading subscriptions. It is cleared when the holder is bound to a recording
     * with a different id.
     */
    private final CompositeDisposable tracker = new CompositeDisposable();
    /**
     * Main-thread handler used only to schedule statusClearer.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Transient message. When it is empty, getStatusText falls back to the save prompt.
     */
    private CharSequence statusText = null;
    private RecordingActionListener listener;
    /**
     * Tracks whether recordingTimer is running, so updateTimer calls start or stop only on an
     * actual change of state.
     */
    private boolean timerRunning = false;

    /**
     * Replaces the transient message with the save prompt. showStatus schedules it and clearStatus
     * cancels it.
     */
    private Runnable statusClearer = new Runnable() {
        @Override
        public void run() {
            binding.statusView.setText(buildSavePrompt());
        }
    };

    /**
     * Does nothing for an empty message, so an empty statusFromBundle result leaves the current
     * text and schedules no clearer.
     */
    private void showStatus(){
        if (!TextUtils.isEmpty(statusText)){
            binding.statusView.setText(statusText);
            handler.postDelayed(statusClearer, 4000);
        }
    }

    /**
     * Besides blocking clicks, a disabled button is dimmed to half opacity.
     */
    private void setButtonEnabled(boolean enabled, ImageView button){
        button.setEnabled(enabled);
        if (enabled){
            button.setAlpha(1f);
        } else {
            button.setAlpha(0.5f);
        }
    }

    /**
     * Picks the first non-empty value of called number, number and mobile number, and returns an
     * empty string when all three are empty.
     */
    private String getDisplayNumber(){
        String number = "";
        if (!TextUtils.isEmpty(binding.getRecording().getCalledNumber())) {
            number = binding.getRecording().getCalledNumber();
        } else if (!TextUtils.isEmpty(binding.getRecording().getNumber())) {
            number = binding.getRecording().getNumber();
        } else if (!TextUtils.isEmpty(binding.getRecording().getMobileNumber())) {
            number = binding.getRecording().getMobileNumber();
        }
        return number;
    }

    /**
     * An unsaved recording gets the save hint, a space and a one-character span carrying the small
     * save icon. A saved recording gets the will-be-saved message instead.
     */
    private CharSequence buildSavePrompt(){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!binding.getRecording().isSaved()){
            builder.append(EvrizoApplication.getInstance().getString(R.string.press_to_save_call_recording))
                    .append(' ')
                    .append(" ", new WeakDrawableSpan(binding.statusView.getContext(), R.drawable.ic_content_save_rec_small), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.append(EvrizoApplication.getInstance().getString(R.string.call_recording_will_be_saved));
        }
        return builder;
    }

    /**
     * A pause change wins over a save change when both keys are present. isSaved true yields an
     * empty string, so saving shows no transient message.
     */
    private CharSequence statusFromBundle(Bundle bundle){
        CharSequence text = "";
        if (bundle.containsKey("isPaused")){
            if (bundle.getBoolean("isPaused")){
                text = EvrizoApplication.getInstance().getString(R.string.call_recording_is_paused);
            } else {
                text = EvrizoApplication.getInstance().getString(R.string.call_recording_resumed);
            }
        } else if (bundle.containsKey("isSaved") && !bundle.getBoolean("isSaved")){
            text = EvrizoApplication.getInstance().getString(R.string.call_recording_discarded);
        }
        return text;
    }

    public CharSequence getStatusText(){
        return TextUtils.isEmpty(statusText) ? buildSavePrompt() : statusText;
    }

    /**
     * Leaves binding, service and listener null. bind, applyChanges and the action methods all
     * need the binding, so a holder built this way can only be used by code that avoids them.
     */
    RecordingViewHolder(View itemView) {
        super(itemView);
    }

    RecordingViewHolder(RecordingItemBinding binding, CallRecordingRepository repository, RecordingActionListener callback) {
        super(binding.getRoot());
        this.binding = binding;
        this.service = repository;
        this.listener = callback;
        tracker.clear();
    }

    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    /**
     * Sets the chronometer base so the display reads the recordDuration in seconds. For example,
     * 125 splits into 5 seconds and 2 minutes, giving 125000 ms, so the timer shows 2:05. A zero
     * or negative duration starts from 0:00. The paused flag then decides whether the timer runs.
     */
    private void updateTimer(){
        int recordingDuration = binding.getRecording().getRecordDuration();
        if (recordingDuration > 0) {
            int seconds = recordingDuration % 60;
            int minutes = recordingDuration / 60;
            int millis = seconds * 1000 + minutes * 60 * 1000;
            binding.recordingTimer.setBase(SystemClock.elapsedRealtime() - millis);
        } else {
            binding.recordingTimer.setBase(SystemClock.elapsedRealtime());
        }
        if (binding.getRecording().isPaused()) {
            if (timerRunning) {
                binding.recordingTimer.stop();
                timerRunning = false;
            }
        } else {
            if (!timerRunning) {
                binding.recordingTimer.start();
                timerRunning = true;
            }
        }
    }

    /**
     * Resets the status on every bind. Avatar subscriptions are cleared and the avatar reloaded
     * only when the recording id changes, so rebinding the same recording keeps its image. The
     * timer update is posted to the timer view's queue rather than run inline.
     */
    public void bind(final CallRecordingDTO recording){
        boolean newIdentity = binding.getRecording() == null || !TextUtils.equals(recording.getId(), binding.getRecording().getId());
        clearStatus();
        if (newIdentity){
            tracker.clear();
            loadAvatar(recording.getContactId());
        }

        binding.setRecording(recording);
        binding.setHolder(this);
        binding.recordingTimer.post(timerTick);
    }

    private void loadAvatar(String contactId){
        // An empty contact id, or one containing internal, gets the default avatar without any
        // load.
        if (TextUtils.isEmpty(contactId) || contactId.contains("internal")) {
            binding.avatarImage.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_avatar));
        } else {
            ContactImageLoader.loadContactImage(contactId, binding.avatarImage, R.drawable.ic_avatar, tracker);
        }
    }

    /**
     * Empties the message and cancels any pending statusClearer, so an older four-second timeout
     * cannot overwrite newer text.
     */
    private void clearStatus(){
        statusText = "";
        handler.removeCallbacks(statusClearer);
    }

    /**
     * Merges one diff Bundle into the bound recording in place. Keys not read here, such as callId
     * or contactId, are ignored, so a changed contact does not reload the avatar. Afterwards it
     * shows any pause, resume or discard message and runs executePendingBindings so the views
     * update at once.
     */
    void applyChanges(Bundle diff){

        clearStatus();
        if (diff.containsKey("deviceType")){
            binding.getRecording().setDeviceType(diff.getString("deviceType"));
        }
        if (diff.containsKey("displayName")){
            binding.getRecording().setDisplayName(diff.getString("displayName"));
        }
        if (diff.containsKey("isLocalDevice")){
            binding.getRecording().setLocalDevice(diff.getBoolean("isLocalDevice"));
        }
        if (diff.containsKey("allowedActions")){
            binding.getRecording().setAllowedActions(diff.getStringArrayList("allowedActions"));
            // Both duration values are read only alongside an allowedActions change. Bundle.getInt
            // returns 0 for a missing key, but RecordingsDiffCallback writes both keys for every
            // recording.
            int duration = diff.getInt("duration");
            int recordDuration = diff.getInt("recordiDuration");
            binding.getRecording().setDuration(duration);
            binding.getRecording().setRecordDuration(recordDuration);
        }
        if (diff.containsKey("isSaved")){
            binding.getRecording().setSaved(diff.getBoolean("isSaved"));
        }
        if (diff.containsKey("isPaused")){
            binding.getRecording().setPaused(diff.getBoolean("isPaused"));
            // Re-posting timerTick starts or stops the chronometer to match the new paused flag.
            binding.recordingTimer.post(timerTick);
        }
        statusText = statusFromBundle(diff);
        showStatus();
        binding.executePendingBindings();
    }

    /**
     * The display name is the title when present. Otherwise the number becomes the title and
     * getSubtitle returns empty, so the number is never shown twice.
     */
    public String getDisplayName(){
        return !TextUtils.isEmpty(binding.getRecording().getDisplayName()) ? binding.getRecording().getDisplayName(): getDisplayNumber();
    }

    public boolean hasSubtitle(){
        return !TextUtils.isEmpty(getSubtitle());
    }

    /**
     * Returns true if any allowed action string maps to PAUSE or RESUME. A null or empty list, or
     * only unknown strings, give false.
     */
    public boolean hasPauseAction(){
        boolean hasPauseAction = false;
        List<String> actions = binding.getRecording().getAllowedActions();
        if (actions != null && actions.size() > 0){
            for (String action : actions) {
                CallRecordingDTO.CallReordingActions reordingAction = CallRecordingDTO.CallReordingActions.stringToEnum(action);
                if (reordingAction != null &&
                        (reordingAction == CallRecordingDTO.CallReordingActions.PAUSE
                                || reordingAction == CallRecordingDTO.CallReordingActions.RESUME)){
                    hasPauseAction = true;
                }
            }
        }
        return hasPauseAction;
    }

    /**
     * Returns true if any allowed action string maps to SAVE or DISCARD, with the same handling of
     * null, empty or unknown entries as hasPauseAction.
     */
    public boolean hasSaveAction(){
        boolean hasSaveAction = false;
        List<String> actions = binding.getRecording().getAllowedActions();
        if (actions != null && actions.size() > 0){
            for (String action : actions) {
                CallRecordingDTO.CallReordingActions reordingAction = CallRecordingDTO.CallReordingActions.stringToEnum(action);
                if (reordingAction != null &&
                        (reordingAction == CallRecordingDTO.CallReordingActions.SAVE
                                || reordingAction == CallRecordingDTO.CallReordingActions.DISCARD)){
                    hasSaveAction = true;
                }
            }
        }
        return hasSaveAction;
    }

    /**
     * Sends RESUME when the recording is paused and PAUSE otherwise, then disables the pause
     * button. It stays disabled until a failure re-enables it or getPauseDrawable runs. On success
     * only the listener is notified; this method does not change the bound recording.
     */
    public void togglePause(){
        CallRecordingDTO.CallReordingActions operation = binding.getRecording().isPaused() ? CallRecordingDTO.CallReordingActions.RESUME :
                CallRecordingDTO.CallReordingActions.PAUSE;
        service.applyAction(binding.getRecording().getId(), operation, new RecordingCallback() {
            @Override
            public void onFailure() {
                setButtonEnabled(true, binding.pauseButton);
                clearStatus();
                statusText = EvrizoApplication.getInstance().getString(R.string.call_recording_error);
                showStatus();
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onActionCompleted();
                }
            }
        });
        setButtonEnabled(false, binding.pauseButton);
    }

    /**
     * Follows the same flow as togglePause on the save button, sending DISCARD for a saved
     * recording and SAVE otherwise.
     */
    public void toggleSave(){
        CallRecordingDTO.CallReordingActions operation = binding.getRecording().isSaved() ? CallRecordingDTO.CallReordingActions.DISCARD :
                CallRecordingDTO.CallReordingActions.SAVE;
        service.applyAction(binding.getRecording().getId(), operation, new RecordingCallback() {
            @Override
            public void onFailure() {
                setButtonEnabled(true, binding.saveButton);
                clearStatus();
                statusText = EvrizoApplication.getInstance().getString(R.string.call_recording_error);
                showStatus();
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onActionCompleted();
                }
            }
        });
        setButtonEnabled(false,binding.saveButton);
    }

    /**
     * With a non-empty allowed-action list, the resume icon is chosen exactly when RESUME is
     * allowed. The paused flag decides only when no actions are listed. As a side effect this
     * always re-enables the pause button.
     */
    public Drawable getPauseDrawable(){
        Drawable drawable = binding.pauseButton.getResources().getDrawable(R.drawable.ic_content_pause_rec);
        List<String> actions = binding.getRecording().getAllowedActions();
        if (actions != null && actions.size() > 0){
            if (actions.contains(CallRecordingDTO.CallReordingActions.RESUME.name())){
                drawable = binding.pauseButton.getResources().getDrawable(R.drawable.ic_content_resume_rec);
            }
        } else if (binding.getRecording().isPaused()){
            drawable = binding.saveButton.getResources().getDrawable(R.drawable.ic_content_resume_rec);
        }
        setButtonEnabled(true, binding.pauseButton);
        return drawable;
    }

    /**
     * Mirrors getPauseDrawable: the discard icon appears when DISCARD is allowed, or, when no
     * actions are listed, when the recording is saved. As a side effect this always re-enables the
     * save button.
     */
    public Drawable getSaveDrawable(){
        Drawable drawable = binding.saveButton.getResources().getDrawable(R.drawable.ic_content_save_rec);
        List<String> actions = binding.getRecording().getAllowedActions();
        if (actions != null && actions.size() > 0){
            if (actions.contains(CallRecordingDTO.CallReordingActions.DISCARD.name())){
                drawable = binding.saveButton.getResources().getDrawable(R.drawable.ic_content_discard_rec);
            }
        } else if (binding.getRecording().isSaved()){
            drawable = binding.saveButton.getResources().getDrawable(R.drawable.ic_content_discard_rec);
        }
        setButtonEnabled(true, binding.saveButton);
        return drawable;
    }

    public String getSubtitle(){
        return !TextUtils.isEmpty(binding.getRecording().getDisplayName()) ? getDisplayNumber() : "";
    }
}
