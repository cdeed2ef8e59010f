/*
 * Binds one live CTI call row. The constructor looks up the eight row views, and the call state
 * and a RecordingViewHolder are set separately, each setter storing its value and calling
 * invalidateAll. bindViews draws the names, status text, button visibility and icons by asking the
 * holder, not by reading the call state, and routes every button click back to the holder. Until
 * both values are set, bindViews leaves the views untouched, so the two setters may be called in
 * either order.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO;

import ui.recording.RecordingViewHolder;

/**
 * One row of the live CTI calls list (cti_call_recording_item): the remote party's name and number,
 * the recording timer and status line, and the start/stop, pause/resume and save/discard buttons.
 * The holder supplies the texts and icons and takes the button clicks.
 */
public class CtiBinding extends VariableBinding {
    @NonNull public final ImageView avatarImage;
    @NonNull public final TextView nameView;
    @NonNull public final TextView subtitleView;
    @NonNull public final Chronometer recordingTimer;
    @NonNull public final TextView recordingStatus;
    @NonNull public final ImageView startStopButton;
    @NonNull public final ImageView pauseResumeButton;
    @NonNull public final ImageView saveDeleteButton;

    /**
     * The call state is only checked for presence in bindViews; the texts shown come from the
     * holder.
     */
    @Nullable private CTICallStateDTO mCallRecording;
    @Nullable private RecordingViewHolder mHolder;

    /**
     * Views are found with plain findViewById, so a missing id leaves its field null here instead
     * of throwing as the required helper of the view-reference classes does.
     */
    public CtiBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        avatarImage = root.findViewById(R.id.avatar_image);
        nameView = root.findViewById(R.id.name_view);
        subtitleView = root.findViewById(R.id.subtitle_view);
        recordingTimer = root.findViewById(R.id.recording_timer);
        recordingStatus = root.findViewById(R.id.recording_status);
        startStopButton = root.findViewById(R.id.start_stop_button);
        pauseResumeButton = root.findViewById(R.id.pause_resume_button);
        saveDeleteButton = root.findViewById(R.id.save_delete_button);
    }

    @NonNull
    public static CtiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, the inflater returns the parent rather than the new row, which
        // the next step corrects.
        View root = inflater.inflate(R.layout.cti_call_recording_item, parent, attachToParent);
        if (attachToParent) {
            // The row just attached is the parent's last child: a parent with 3 children before
            // inflation has 4 afterwards, and the row sits at index 4 - 1 = 3.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new CtiBinding(null, root);
    }

    @NonNull
    public static CtiBinding bind(@NonNull View view) {
        return new CtiBinding(null, view);
    }

    @Nullable
    public CTICallStateDTO getCallRecording() {
        return mCallRecording;
    }

    public void setCallRecording(@Nullable CTICallStateDTO callRecording) {
        mCallRecording = callRecording;
        invalidateAll();
    }

    /**
     * Click listeners capture the holder at bind time, so a new holder receives clicks only after
     * the views are bound again.
     */
    public void setHolder(@Nullable RecordingViewHolder holder) {
        mHolder = holder;
        invalidateAll();
    }

    /**
     * Texts and icons come from the holder once both the call and the holder are set.
     */
    @Override
    protected void bindViews() {
        // Copying the field to a final local lets the click lambdas keep this holder even if
        // mHolder is replaced later.
        final RecordingViewHolder holder = mHolder;
        if (holder == null || mCallRecording == null) {
            return;
        }
        nameView.setText(holder.getDisplayName());
        subtitleView.setText(holder.getSubtitle());
        // GONE rather than INVISIBLE frees the subtitle's space when there is nothing to show.
        subtitleView.setVisibility(holder.hasSubtitle() ? View.VISIBLE : View.GONE);
        recordingStatus.setText(holder.getStatusText());
        startStopButton.setVisibility(holder.shouldShowRecordingControls() ? View.VISIBLE : View.GONE);
        startStopButton.setImageDrawable(holder.getStartStopIcon());
        // setOnClickListener replaces the earlier listener, so binding again does not stack
        // handlers.
        startStopButton.setOnClickListener(v -> holder.onStartStopClicked());
        pauseResumeButton.setVisibility(holder.hasPauseResumeAction() ? View.VISIBLE : View.GONE);
        pauseResumeButton.setImageDrawable(holder.getPauseResumeIcon());
        pauseResumeButton.setOnClickListener(v -> holder.onPauseResumeClicked());
        saveDeleteButton.setVisibility(holder.hasSaveDiscardAction() ? View.VISIBLE : View.GONE);
        saveDeleteButton.setImageDrawable(holder.getSaveDeleteIcon());
        saveDeleteButton.setOnClickListener(v -> holder.onSaveDeleteClicked());
    }
}
