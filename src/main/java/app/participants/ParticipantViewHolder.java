/*
 * A view holder that binds one participant, along with the owning picker fragment, to a data-bound
 * list row. ParticipantAdapter creates it and calls bind again for each reused row.
 */
package app.participants;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.conference.Participant;

import app.databinding.ParticipantListItemBinding;

public class ParticipantViewHolder extends RecyclerView.ViewHolder {
    private final ParticipantListItemBinding binding;
    private ParticipantPickerFragment owner;

    public ParticipantViewHolder(ParticipantListItemBinding binding, ParticipantPickerFragment owner) {
        super(binding.getRoot());
        this.binding = binding;
        this.owner = owner;
    }

    public void bind(Participant participant) {
        binding.setParticipant(participant);
        binding.setFragment(owner);
        // Running pending bindings at once makes a reused row show the new participant before it
        // is returned and drawn.
        binding.executePendingBindings();
    }
}
