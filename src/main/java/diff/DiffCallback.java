/*
 * Tells RecyclerView's DiffUtil how an old and a new list of event rows relate, so only changed
 * rows are redrawn. DiffUtil asks for the two sizes, pairs rows with areItemsTheSame and checks
 * paired rows with areContentsTheSame. For pairs whose contents differ, it asks getChangePayload
 * for a Bundle holding just the changed fields.
 */
package diff;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two event lists (EventListFragment). Rows match by event id; the change payload is a
 * Bundle with the keys EventItemViewHolder and EventHeaderViewHolder read.
 */
public class DiffCallback extends DiffUtil.Callback {
    /**
     * The lists are held by reference and not copied; changing either list while DiffUtil runs
     * would change the result.
     */
    private final List<EventView> oldList;
    private final List<EventView> newList;

    public DiffCallback(List<EventView> oldList, List<EventView> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so DiffUtil never asks for one of its positions.
        return oldList == null ? 0 : oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList == null ? 0 : newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        EventView oldItem = oldList.get(oldItemPosition);
        EventView newItem = newList.get(newItemPosition);
        // Event and non-event rows never match each other. Two non-event rows also need equal
        // titles: with both ids null, the titles "Today" and "Tomorrow" give false.
        // TextUtils.equals treats two nulls as equal.
        return oldItem.isEvent() == newItem.isEvent() && TextUtils.equals(oldItem.getEventId(), newItem.getEventId())
                && (oldItem.isEvent() || TextUtils.equals(oldItem.getTitle(), newItem.getTitle()));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Relies on EventView.equals; a false result here makes DiffUtil ask for a payload.
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        EventView oldItem = oldList.get(oldItemPosition);
        EventView newItem = newList.get(newItemPosition);
        Bundle bundle = new Bundle();
        if (!TextUtils.equals(oldItem.getTitle(), newItem.getTitle())) {
            bundle.putString("title", newItem.getTitle());
        }
        if (!TextUtils.equals(oldItem.getOrganiser(), newItem.getOrganiser())) {
            bundle.putString("organiser", newItem.getOrganiser());
        }
        if (!Objects.equals(oldItem.getStartDate(), newItem.getStartDate())) {
            bundle.putString("startDate", String.valueOf(newItem.getStartDate()));
            bundle.putString("formatedStartDate", newItem.getFormattedStartDate());
            // A start change also sets joinMeet, the one value here that is fixed at true rather
            // than copied from the item.
            bundle.putBoolean("joinMeet", true);
        }
        if (!Objects.equals(oldItem.getEndDate(), newItem.getEndDate())) {
            bundle.putString("endDate", String.valueOf(newItem.getEndDate()));
            bundle.putString("formatedEndDate", newItem.getFormattedEndDate());
        }
        if (oldItem.isRecurrence() != newItem.isRecurrence()) {
            bundle.putBoolean("isRecurrence", newItem.isRecurrence());
        }
        if (oldItem.getRecurringType() != newItem.getRecurringType()) {
            bundle.putString("recurringType", String.valueOf(newItem.getRecurringType()));
            bundle.putString("formattedRecurrenceType", newItem.getRecurrenceText());
        }
        if (!TextUtils.equals(oldItem.getFormattedRecurrenceText(), newItem.getFormattedRecurrenceText())) {
            bundle.putString("formattedRecurrenceText", newItem.getFormattedRecurrenceText());
        }
        // Null when none of the checked fields differ, which leaves the adapter no payload, so the
        // row gets a full bind. The key names, spelling included, must match what the view holders
        // read.
        return bundle.isEmpty() ? null : bundle;
    }
}
