package com.evrizo.mobile.android.rx.services.shortcuts.model;

/**
 * How long a shortcut's activity lasts. toString gives the JSON value that
 * ShortcutDTO.getDurationType maps back.
 */
public enum DurationType {
    Minutes("MINUTES"), UntilNextWorkingDay("UNTIL_NEXT_WORKING_DAY"), NoEndTime("NO_END_TIME");

    private final String text;

    DurationType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
