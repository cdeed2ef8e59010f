package com.belrazo.binder.ui.pageview.annotation.tools;

/** One annotation tool by id, and whether it is shown in the panel. */
public class ToolEntry {

    private final int id;
    private final boolean active;

    public ToolEntry(int id, boolean active) {
        this.id = id;
        this.active = active;
    }
}
