package com.evrizo.mobile.android.rx.services.shortcuts.model;

/**
 * What applying a shortcut does to the call diversion.
 */
public enum ShortcutActivityDiversionMode {
    DoNotChangeDiversion, ClearDiversion, SetDiversion
}
