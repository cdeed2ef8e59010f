package com.belrazo.binder.ui.files;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView holder whose selectable and activated look is driven by a MultiSelector. */
public abstract class MultiSelectorBindingHolder extends RecyclerView.ViewHolder {

    protected final MultiSelector mMultiSelector;

    public MultiSelectorBindingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        mMultiSelector = multiSelector;
    }

    /** Registers this holder for its current position; call after binding. */
    public void bindHolderToSelector() {
        if (mMultiSelector != null) {
            mMultiSelector.bindHolder(this, getAdapterPosition());
        }
    }

    public abstract boolean isActivated();

    public abstract void setActivated(boolean isActivated);

    public abstract boolean isSelectable();

    public abstract void setSelectable(boolean isSelectable);
}
