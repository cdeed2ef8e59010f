package com.evrizo.mobile.android.rx.services.contacts.model;

import java.util.ArrayList;
import java.util.List;

import w8.c_2;

public class PresenceEventsDTO {

    /**
     * Starts as an empty list. The sync status and end date stay null until assigned.
     */
    @c_2("presence")
    private List<PresenceEventDTO> presence = new ArrayList<>();

    @c_2("calendar-sync-status")
    private String calendarSyncStatus;
    @c_2("calendar-sync-end-date")
    private String calendarSyncEndDate;

    public PresenceEventsDTO() {
    }

}
