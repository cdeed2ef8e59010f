package com.belrazo.binder.ui.widget.uitableview.model;

/** The mark at the end of a table cell. */
public enum AccessoryType {
    NONE, DISCLOSURE, CHECKMARK
}
