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
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;

import app.recording.RecordingViewHolder;

/**
 * One row of the call recordings list (call_recording_item): the recording's name and number, its
 * record timer and status line, and the pause and save buttons. The holder supplies the texts and
 * icons and takes the button clicks.
 */
public class RecordingItemBinding extends VariableBinding {
    @NonNull public final ImageView avatarImage;
    @NonNull public final TextView nameView;
    @NonNull public final TextView subtitleView;
    @NonNull public final Chronometer recordingTimer;
    @NonNull public final TextView statusView;
    @NonNull public final ImageView pauseButton;
    @NonNull public final ImageView saveButton;

    @Nullable private CallRecordingDTO mRecording;
    @Nullable private RecordingViewHolder mHolder;

    public RecordingItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        avatarImage = root.findViewById(R.id.avatar_image);
        nameView = root.findViewById(R.id.name_view);
        subtitleView = root.findViewById(R.id.subtitle_view);
        recordingTimer = root.findViewById(R.id.recording_timer);
        statusView = root.findViewById(R.id.status_view);
        pauseButton = root.findViewById(R.id.pause_button);
        saveButton = root.findViewById(R.id.save_button);
    }

    @NonNull
    public static RecordingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.call_recording_item, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new RecordingItemBinding(null, root);
    }

    @Nullable
    public CallRecordingDTO getRecording() {
        return mRecording;
    }

    public void setRecording(@Nullable CallRecordingDTO recording) {
        mRecording = recording;
        invalidateAll();
    }

    public void setHolder(@Nullable RecordingViewHolder holder) {
        mHolder = holder;
        invalidateAll();
    }

    /**
     * The holder changes the recording in place (RecordingViewHolder.applyChanges) and then
     * executes the pending bindings, so the views are always bound again.
     */
    @Override
    public boolean hasPendingBindings() {
        return true;
    }

    /**
     * Texts and icons come from the holder once both the recording and the holder are set.
     */
    @Override
    protected void bindViews() {
        final RecordingViewHolder holder = mHolder;
        if (holder == null || mRecording == null) {
            return;
        }
        nameView.setText(holder.getDisplayName());
        subtitleView.setText(holder.getSubtitle());
        subtitleView.setVisibility(holder.hasSubtitle() ? View.VISIBLE : View.GONE);
        statusView.setText(holder.getStatusText());
        pauseButton.setVisibility(holder.hasPauseAction() ? View.VISIBLE : View.GONE);
        pauseButton.setImageDrawable(holder.getPauseDrawable());
        pauseButton.setOnClickListener(v -> holder.togglePause());
        saveButton.setVisibility(holder.hasSaveAction() ? View.VISIBLE : View.GONE);
        saveButton.setImageDrawable(holder.getSaveDrawable());
        saveButton.setOnClickListener(v -> holder.toggleSave());
    }
}
