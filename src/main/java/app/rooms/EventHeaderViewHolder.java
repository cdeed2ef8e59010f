package app.rooms;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.EventHeaderBinding;

import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.List;

public class EventHeaderViewHolder extends RecyclerView.ViewHolder {

    private EventHeaderBinding binding;

    public EventHeaderViewHolder(EventHeaderBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    /**
     * With payloads, the Bundles are merged oldest first and only the "title" key is applied, to
     * both the header view and the bound event. Without payloads, the whole item is rebound.
     */
    public void bind(EventView item, List<Object> payloads) {
        if (payloads != null && !payloads.isEmpty()) {
            Bundle result = new Bundle();
            for (Object payload : payloads) {
                result.putAll((Bundle) payload);
            }
            for (String key : result.keySet()) {
                if (key.equals("title")) {
                    binding.headerTitle.setText(result.getString("title"));
                    binding.getEvent().setTitle(result.getString("title"));
                }
            }
        } else {
            binding.setEvent(item);
            binding.executePendingBindings();
        }
    }
}
