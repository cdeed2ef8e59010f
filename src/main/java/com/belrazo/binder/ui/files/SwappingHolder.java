/*
 * Holds a default and a selection background for the item view along with a selectable flag, and
 * stores the activated state on the item view itself. Each background setter applies its drawable
 * at once only when the flag matches that mode. setSelectable only records the flag and swaps no
 * background.
 */
package com.belrazo.binder.ui.files;

import android.graphics.drawable.Drawable;
import android.view.View;

public class SwappingHolder extends MultiSelectorBindingHolder {
    private Drawable defaultModeBackground;
    private Drawable selectionModeBackground;
    private boolean selectable = false;

    public SwappingHolder(View itemView, MultiSelector selector) {
        super(itemView, selector);
    }

    public SwappingHolder(View itemView) {
        this(itemView, null);
    }

    public void setDefaultModeBackgroundDrawable(Drawable defaultBackground) {
        defaultModeBackground = defaultBackground;
        if (!selectable) {
            itemView.setBackgroundDrawable(defaultModeBackground);
        }
    }

    public void setSelectionModeBackgroundDrawable(Drawable selectionBackground) {
        selectionModeBackground = selectionBackground;
        if (selectable) {
            itemView.setBackgroundDrawable(selectionModeBackground);
        }
    }

    public Drawable getDefaultModeBackgroundDrawable() {
        return defaultModeBackground;
    }

    public Drawable getSelectionModeBackgroundDrawable() {
        return selectionModeBackground;
    }

    @Override
    public boolean isActivated() {
        return itemView.isActivated();
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setActivated(boolean isActivated) {
        // Activation lives on itemView, so isActivated reads back exactly what the last call here
        // set.
        itemView.setActivated(isActivated);
    }

    @Override
    public void setSelectable(boolean isSelectable) {
        selectable = isSelectable;
    }
}
