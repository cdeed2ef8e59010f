/*
 * Binds one participant picker row directly on ViewDataBinding and keeps its own dirty flag.
 * setParticipant marks the row dirty and requests a rebind. executeBindings clears the flag and,
 * when a participant is set, writes the display name and company. hasPendingBindings reports the
 * flag, and invalidateAll sets it again.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import app.participants.ParticipantPickerFragment;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.conference.Participant;

/**
 * Binding of participant_list_item.xml, one row of the participant picker: name and company.
 */
public class ParticipantListItemBinding extends ViewDataBinding {
    @NonNull public final TextView participantName;
    @NonNull public final TextView participantDetail;
    @Nullable private Participant mParticipant;
    @Nullable private ParticipantPickerFragment mFragment;
    /**
     * ViewDataBinding skips executeBindings while hasPendingBindings returns false, so this flag
     * decides whether a rebind runs; starting at true lets the first one bind the row.
     */
    private boolean mDirty = true;

    public ParticipantListItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 declares no observable fields for ViewDataBinding to track.
        super(bindingComponent, root, 0);
        participantName = root.findViewById(R.id.participant_name);
        participantDetail = root.findViewById(R.id.participant_detail);
        setRootTag(root);
    }

    public void setParticipant(@Nullable Participant participant) {
        this.mParticipant = participant;
        mDirty = true;
        requestRebind();
    }

    public void setFragment(@Nullable ParticipantPickerFragment fragment) {
        this.mFragment = fragment;
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Returning false means nothing is set through the generic variable route; the typed
        // setters are the only way in.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flag before the writes means a setter called during them marks the row
        // dirty again.
        mDirty = false;
        if (mParticipant != null) {
            participantName.setText(mParticipant.getDisplayName());
            participantDetail.setText(mParticipant.getCompany());
        }
    }

    @Override
    public void invalidateAll() {
        mDirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return mDirty;
    }
}
