package com.evrizo.mobile.android.rx.services.shortcuts.model;

/**
 * Availability a shortcut sets; stored on the shortcut as its "available" flag.
 */
public enum ShortcutAvailability {
    Available, DoNotDisturb
}
