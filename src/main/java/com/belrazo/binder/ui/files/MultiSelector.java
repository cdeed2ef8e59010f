package com.belrazo.binder.ui.files;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Selection state of a RecyclerView list, by adapter position. Bound holders are kept (weakly)
 * so a change of the selection or of the selectable mode shows on the rows at once.
 */
public class MultiSelector {

    private final SparseBooleanArray selections = new SparseBooleanArray();
    private final SparseArray<WeakReference<MultiSelectorBindingHolder>> holders = new SparseArray<>();
    private boolean selectable;

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
        refreshAllHolders();
    }

    public boolean isSelected(int position, long id) {
        return selections.get(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            selections.put(position, true);
        } else {
            selections.delete(position);
        }
        refreshHolder(holders.get(position));
    }

    public void clearSelections() {
        selections.clear();
        refreshAllHolders();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selections.size(); i++) {
            if (selections.valueAt(i)) {
                positions.add(selections.keyAt(i));
            }
        }
        return positions;
    }

    /**
     * In selectable mode a tap toggles the holder's row and returns true; otherwise the tap is
     * not taken and false is returned.
     */
    public boolean tapSelection(MultiSelectorBindingHolder holder) {
        if (!selectable) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        return true;
    }

    /** Remembers which holder shows the position and brings it up to date. */
    void bindHolder(MultiSelectorBindingHolder holder, int position) {
        holders.put(position, new WeakReference<>(holder));
        refreshHolder(holders.get(position));
    }

    private void refreshAllHolders() {
        for (int i = 0; i < holders.size(); i++) {
            refreshHolder(holders.valueAt(i));
        }
    }

    private void refreshHolder(WeakReference<MultiSelectorBindingHolder> ref) {
        MultiSelectorBindingHolder holder = ref != null ? ref.get() : null;
        if (holder == null) {
            return;
        }
        holder.setSelectable(selectable);
        holder.setActivated(selections.get(holder.getAdapterPosition()));
    }
}
