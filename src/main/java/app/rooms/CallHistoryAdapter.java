/*
 * Backs a RecyclerView of communication history entries, creating a CallHistoryViewHolder for each
 * row. Each holder gets a reference back to this adapter along with the context, listener and
 * playback host. Selection is kept as a map from row position to entry id, and membership is
 * tested by id. Deleting a row is deferred: scheduleRemoval records the entry and adjusts the
 * audio player's selected row, then a delayed main-thread task calls HistoryActions.delete.
 */
package app.rooms;

import voip.AudioRouteViewModel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.CallHistoryItemBinding;
import app.event.viewmodel.CommunicationHistoryViewModel;
import navigation.HistoryActions;

import com.evrizo.mobile.android.AudioPlayerManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.fragments.PlaybackHost;
import com.evrizo.mobile.android.ui.fragments.CallLogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryViewHolder> {

    /**
     * Keyed by adapter position and valued by entry id. selectItem and isSelected look only at the
     * values, so an entry counts as selected by its id whatever key holds it.
     */
    HashMap<Integer, Object> selectedItems = new HashMap<>();
    private Context context;
    /**
     * Held by reference, so getItemCount and binding see later changes to the caller's list.
     */
    private ArrayList<CommunicationEntry> items;

    private RecyclerView recyclerView;
    private boolean voicemailMode;
    private PlaybackHost fragment;
    private CallLogFragment.CallLogListener listener;
    private AudioRouteViewModel audioRouteViewModel;
    private CommunicationHistoryViewModel viewModel;
    private AudioPlayerManager audioPlayerManager;
    private CommunicationEntry pendingRemoval = null;
    private boolean removalPending = false;
    private boolean autoRefresh = true;

    public CallHistoryAdapter(ArrayList<CommunicationEntry> items, Context context, CommunicationHistoryViewModel viewModel, PlaybackHost fragment) {
        this.items = items;
        this.context = context;
        this.viewModel = viewModel;
        this.fragment = fragment;
    }

    private void deletePendingItem() {
        // A conversation id that is null, empty or "0" takes the single-argument delete with only
        // the entry id. Any other value is passed along with the entry id.
        if (!TextUtils.isEmpty(pendingRemoval.getConversationId()) &&
                !"0".equals(pendingRemoval.getConversationId())) {
            HistoryActions.delete(context, pendingRemoval.getId(), pendingRemoval.getConversationId());
        } else {
            HistoryActions.delete(context, pendingRemoval.getId());
        }
        pendingRemoval = null;
        removalPending = false;
    }

    public void clearSelection() {
        // Does nothing, not even a redraw, when nothing is selected.
        if (selectedItems != null && selectedItems.size() > 0) {
            Iterator it = selectedItems.entrySet().iterator();
            while (it.hasNext()) {
                it.next();
                it.remove();
            }

            // Every row is rebound because any visible row may have been selected.
            notifyDataSetChanged();
        }
    }

    @Override
    public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CallHistoryItemBinding callHistoryItemBinding = CallHistoryItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // listener is read at creation, so holders created before setListener keep the value it
        // had then.
        CallHistoryViewHolder viewHolder = new CallHistoryViewHolder(callHistoryItemBinding, context, listener, this, fragment);
        return viewHolder;
    }


    public void selectItem(int position) {
        // Skips an entry whose id is already selected, so the same entry is not stored twice and
        // no redraw happens.
        if (!selectedItems.containsValue(items.get(position).getId())) {
            selectedItems.put(position, items.get(position).getId());
            notifyDataSetChanged();
        }
    }


    /**
     * Requires setAudioPlayerManager to have been called first. A selection below the removed row
     * shifts up by one so it stays on the same entry: with 5 selected, removing 2 gives 4. The
     * actual delete runs 50 ms later on the main thread.
     */
    public void scheduleRemoval(int position) {
        final CommunicationEntry entry = items.get(position);
        pendingRemoval = entry;
        removalPending = true;
        if (audioPlayerManager.getSelectedPosition() > position) {
            audioPlayerManager.setSelectedPosition(audioPlayerManager.getSelectedPosition() - 1);
        }
        EvrizoApplication.runOnMainThreadDelayed(() -> {
            // Reassigned because another scheduleRemoval within the 50 ms may have replaced
            // pendingRemoval, so each delayed task deletes the entry it was scheduled for.
            pendingRemoval = entry;
            deletePendingItem();
        }, 50);
    }

    public void setVoicemailMode(boolean voicemailMode) {
        this.voicemailMode = voicemailMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AudioPlayerManager getAudioPlayerManager() {
        return audioPlayerManager;
    }

    public AudioRouteViewModel getAudioRouteViewModel() {
        return audioRouteViewModel;
    }

    /**
     * Gets the recycler view set for this adapter.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean isSelected(int pos) {
        // -1 is RecyclerView's no-position value, given for a holder not bound to a row, and it
        // counts as not selected.
        if (pos != -1) {
            return selectedItems.containsValue(items.get(pos).getId());
        } else {
            return false;
        }
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public boolean isVoicemailMode() {
        return voicemailMode;
    }

    @Override
    public void onBindViewHolder(CallHistoryViewHolder holder, int position) {

        CommunicationEntry item = items.get(position);
        // The holder gets both the entry and its position, and this adapter's selection methods
        // are keyed by position.
        holder.bind(item, position);
    }

    public void setAudioPlayerManager(AudioPlayerManager audioPlayerManager) {
        this.audioPlayerManager = audioPlayerManager;
    }

    public void setAudioRouteViewModel(AudioRouteViewModel audioRouteViewModel) {
        this.audioRouteViewModel = audioRouteViewModel;
    }

    public void setListener(CallLogFragment.CallLogListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the recycler view for this adapter.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
