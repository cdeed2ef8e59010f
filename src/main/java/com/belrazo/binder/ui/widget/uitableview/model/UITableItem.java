/*
 * Observable base for table row data, holding a title and subtitle both as strings and as resource
 * ids, plus a text color. Each title and subtitle setter calls setChanged only when the new value
 * differs from the stored one, so a later notifyObservers by a caller reaches observers only after
 * a real change. setTextColor never marks a change.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

import android.text.TextUtils;

import java.util.Observable;

public abstract class UITableItem extends Observable {
    private int titleResId;
    private int subtitleResId;

    private String title;
    private String subtitle;
    private int textColor;

    /**
     * Assigns the field directly, so unlike setTitle it never marks the item as changed.
     */
    public UITableItem(String title) {
        this.title = title;
    }

    public void setTitleResId(int titleResId) {
        if (this.titleResId != titleResId)
            super.setChanged();

        this.titleResId = titleResId;
    }

    public void setSubtitleResId(int subtitleResId) {
        if (this.subtitleResId != subtitleResId)
            super.setChanged();

        this.subtitleResId = subtitleResId;
    }

    public void setTitle(String title) {
            if (!TextUtils.equals(this.title, title))
                super.setChanged();

        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        if (!TextUtils.equals(this.subtitle, subtitle))
            super.setChanged();

        this.subtitle = subtitle;
    }

    public UITableItem() {
        super();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getSubtitleResId() {
        return subtitleResId;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
