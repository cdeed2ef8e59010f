/*
 * Displays the list given to setItems, which swaps the list reference and redraws every row.
 * getItemViewType decides per position: the header marker gets headerViewType and every other item
 * the default type. onCreateViewHolder and onBindViewHolder branch on that same value, so the cast
 * to HeaderViewHolder matches the holder built for that type.
 */
package ui.recording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.CtiBinding;
import calls.CallActionListener;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO;
import com.evrizo.mobile.android.ui.fragments.CtiRecordingViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the live CTI calls list. An item whose call id is "header" is drawn as a section
 * title and every other item as a call row.
 */
public class CallsAdapter extends RecyclerView.Adapter<RecordingViewHolder> {

    /**
     * Starts empty so getItemCount works before setItems. setItems keeps the caller's list itself,
     * not a copy, so later changes to it show only after another notify.
     */
    private List<CTICallStateDTO> calls = new ArrayList<>();
    private final LayoutInflater inflater;
    private final CtiRecordingViewModel viewModel;
    private final CallActionListener listener;
    /**
     * Any value other than 0, the default type that RecyclerView.Adapter.getItemViewType returns,
     * would do here.
     */
    private final int headerViewType = 1;

    public CallsAdapter(Context context, CtiRecordingViewModel viewModel, CallActionListener listener) {
        inflater = LayoutInflater.from(context);
        this.viewModel = viewModel;
        this.listener = listener;
    }

    public void setItems(List<CTICallStateDTO> calls) {
        this.calls = calls;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public int getItemViewType(int position) {
        if ("header".equals(calls.get(position).getCallId())) {
            return headerViewType;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {
        if (getItemViewType(position) == headerViewType) {
            ((HeaderViewHolder) holder).bindTitle(EvrizoApplication.getInstance().getString(R.string.ongoing_recorded_calls));
        } else {
            holder.bind(calls.get(position), null);
        }
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_header, parent, false));
        }
        return new RecordingViewHolder(CtiBinding.inflate(inflater, parent, false), viewModel, null);
    }

    private static class HeaderViewHolder extends RecordingViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Reuses the list_header layout; the title is shown in upper case for display only.
         */
        void bindTitle(String title) {
            TextView titleTV = itemView.findViewById(R.id.TextView01);
            titleTV.setAllCaps(true);
            titleTV.setText(title);
        }
    }
}
