/*
 * A list adapter that shows participants through data-bound row views and searches for them as the
 * user types. Each row holds a ParticipantViewHolder in its tag and is rebound on reuse. The
 * filter asks the owning fragment's view model for server matches, adds local contacts when
 * allowed, then swaps the adapter's list and passes the result back to the view model.
 */
package app.participants;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.databinding.DataBindingUtil;

import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.conference.Participant;

import java.util.ArrayList;
import java.util.List;

import app.databinding.ParticipantListItemBinding;

public class ParticipantAdapter extends ArrayAdapter<Participant> {
    private LayoutInflater inflater;
    /**
     * This is the list that getCount, getItem and getView read. Both setParticipants and
     * publishResults replace it, and it may become null.
     */
    private List<Participant> participants = new ArrayList<>();
    /**
     * This holds only the most recently inflated binding, while each row keeps its own binding
     * inside its view holder.
     */
    private ParticipantListItemBinding binding;
    private final ParticipantPickerFragment owner;


    public ParticipantAdapter(ParticipantPickerFragment owner, List<Participant> participants) {
        // The base class gets the same list instance, but the overrides below read the field
        // instead.
        super(owner.getContext(), R.layout.participant_list_item, participants);
        inflater = LayoutInflater.from(owner.getContext());
        this.participants = participants;
        this.owner = owner;
    }

    @Override
    public int getCount() {
        // A null list, such as after a search with an empty constraint, counts as zero rows.
        if (participants != null)
            return participants.size();
        else
            return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // A new row inflates its binding and stores its view holder in the tag. A recycled row
        // takes the holder from the tag and only rebinds.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            binding = DataBindingUtil.inflate(layoutInflater, R.layout.participant_list_item, parent, false);
            // Create the viewHolder.
            final ParticipantViewHolder viewHolder = new ParticipantViewHolder(binding, owner);
            // Bind binding Participant field here.
            viewHolder.bind(participants.get(position));
            // Get the wrapped view
            view = binding.getRoot();
            // Store the viewholder in the created wrapped view.
            view.setTag(viewHolder);
        } else {
            // Get the viewholder from the wrapped view,
            // and rebind the new data.
            final ParticipantViewHolder viewHolder = (ParticipantViewHolder) view.getTag();
            viewHolder.bind(participants.get(position));
        }

        return view;
    }

    @Override
    public Participant getItem(int position) {
        return participants.get(position);
    }

    /**
     * This does not call notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, so each call gets its own worker.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty constraint leaves the results empty
                if (!TextUtils.isEmpty(constraint)) {
                    // Runs on the filter's worker thread. The list returned by fetchServerParticipants
                    // is appended to in place, so it must be mutable.
                    List<Participant> foundList = owner.getViewModel().fetchServerParticipants(constraint.toString());
                    // Local contacts are added only when contacts permission is granted and the
                    // view model is not limited to collaboration users.
                    if (PermissionManager.getInstance().hasContactsPermissions(getContext())) {
                        if (!owner.getViewModel().isCollaborationOnly()) {
                            foundList.addAll(owner.getViewModel().loadLocalContacts(constraint.toString()));
                        }
                    }
                    results.values = foundList;
                    results.count = foundList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // For an empty constraint, results.values is still null, so the list becomes null
                // and getCount returns 0.
                participants = (List<Participant>) results.values;
                // The view model gets the same list instance that the adapter now shows.
                owner.getViewModel().updateParticipants(participants);
            }
        };

        return filter;
    }
}
