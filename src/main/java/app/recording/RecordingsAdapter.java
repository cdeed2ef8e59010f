/*
 * Feeds a RecyclerView from a list of CallRecordingDTO items. An item with id header becomes a
 * title row, and every other item becomes a RecordingViewHolder wired to the repository and
 * listener. Each new list is diffed against the current one with RecordingsDiffCallback, so
 * changed rows receive Bundle payloads that the holder merges instead of rebinding. Recording rows
 * are kept out of view caching and pooling.
 */
package app.recording;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.RecordingItemBinding;
import app.event.viewmodel.CallRecordingRepository;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;

import java.util.ArrayList;
import java.util.List;

public class RecordingsAdapter extends RecyclerView.Adapter<RecordingViewHolder> {

    private List<CallRecordingDTO> recordings;
    private LayoutInflater inflater;
    private CallRecordingRepository recordingService;
    private RecordingActionListener actionListener;
    /**
     * View type of the header row. Recording rows use the default type 0 returned by
     * RecyclerView.Adapter.
     */
    private int headerViewType = 1;

    public RecordingsAdapter(Context context, CallRecordingRepository service, RecordingActionListener listener) {
        inflater = LayoutInflater.from(context);
        this.recordingService = service;
        this.actionListener = listener;
        this.recordings = new ArrayList<>();
    }

    /**
     * The diff is computed against the old list before the field is replaced. dispatchUpdatesTo
     * must follow the swap so that getItemCount and binding see the new list. The adapter keeps
     * the caller's list object rather than a copy.
     */
    public void updateRecordings(List<CallRecordingDTO> recordings){
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RecordingsDiffCallback(this.recordings, recordings));
        this.recordings = recordings;
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A cache size of 0 and a pool limit of 0 for view type 0 mean recording rows are never
        // reused from the cache or the pool, so each needs a freshly inflated holder. Header rows
        // can still be pooled.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item's id must be non-null, since equals is called on it.
        if (recordings.get(position).getId().equals("header")){
            return headerViewType;
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {

        if (getItemViewType(position) == headerViewType){
            // Header positions always get a HeaderViewHolder from onCreateViewHolder, so this cast
            // holds.
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bindTitle(EvrizoApplication.getInstance().getString(R.string.ongoing_recorded_calls));
        } else {
            holder.bind(recordings.get(position));
        }
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind. This includes DiffUtil changes whose payload
        // was null.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Each payload is a Bundle of changed fields from
            // RecordingsDiffCallback.getChangePayload. They are applied in order, oldest first.
            for (Object item : payloads) {
                Bundle payload = (Bundle) item;
                if (payload != null) {
                    holder.applyChanges(payload);
                }
            }
        }
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == headerViewType){
            return new HeaderViewHolder(inflater.inflate(R.layout.list_header, null));
        }

        RecordingItemBinding binding = RecordingItemBinding.inflate(inflater, parent, false);
        return new RecordingViewHolder(binding, recordingService, actionListener);
    }

    @Override
    public void onViewRecycled(RecordingViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Header row holder without a data binding, so only bindTitle may be called on it.
     */
    private class HeaderViewHolder extends RecordingViewHolder{

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        public void bindTitle(String title){
            TextView titleTV = itemView.findViewById(R.id.TextView01);
            titleTV.setAllCaps(true);
            titleTV.setText(title);
        }
    }
}
