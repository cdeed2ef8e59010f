/*
 * Lists events and their section headers in one RecyclerView, giving view type 0 to items whose
 * isEvent is false and 1 to the rest. Each type gets its own inflated layout and view holder. Both
 * binding paths forward either null or the payload list to the holder's bind, which then does a
 * full or a partial rebind.
 */
package app.rooms;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.EventHeaderBinding;
import app.databinding.EventItemBinding;
import app.event.viewmodel.EventsViewModel;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private EventsViewModel listener;
    /**
     * Replaced by the constructor argument and kept by reference, so the caller's list is what
     * gets counted and bound.
     */
    private ArrayList<EventView> events = new ArrayList<>();


    public EventListAdapter(EventsViewModel listener, ArrayList<EventView> events) {
        this.listener = listener;
        this.events = events;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) { //EventHeaderViewHolder
            EventHeaderViewHolder eventHeaderViewHolder = (EventHeaderViewHolder) holder;
            // Null payloads make the holder rebind the whole item.
            eventHeaderViewHolder.bind(events.get(position), null);
        } else {
            EventItemViewHolder eventItemViewHolder = (EventItemViewHolder) holder;
            eventItemViewHolder.bind(events.get(position), null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            EventHeaderBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.event_item_header, parent, false);
            return new EventHeaderViewHolder(binding);
        } else {
            EventItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.event_item_view, parent, false);
            return new EventItemViewHolder(binding, listener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            // The base adapter forwards an empty payload list to the two-argument onBindViewHolder
            // above, which gives a full bind.
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Non-empty payloads go to the holder for a field-by-field update instead of a full
            // rebind.
            if (getItemViewType(position) == 0) { //EventHeaderViewHolder
                EventHeaderViewHolder eventHeaderViewHolder = (EventHeaderViewHolder) holder;
                eventHeaderViewHolder.bind(events.get(position), payloads);
            } else {
                EventItemViewHolder eventItemViewHolder = (EventItemViewHolder) holder;
                eventItemViewHolder.bind(events.get(position), payloads);
            }
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and both bind paths rely on this mapping: type 0 gets an
        // EventHeaderViewHolder, and any other type gets an EventItemViewHolder.
        if (events.get(position).isEvent()) {
            return 1;
        } else {
            return 0;
        }
    }
}
