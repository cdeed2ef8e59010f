/*
 * Gson wrapper for a list of presence events under "presence", starting empty, plus calendar sync
 * status and end-date strings; no member exposes them.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PresenceEventsDTO {

    @SerializedName("presence")
    private List<PresenceEventDTO> presence = new ArrayList<>();

    @SerializedName("calendar-sync-status")
    private String calendarSyncStatus;
    @SerializedName("calendar-sync-end-date")
    private String calendarSyncEndDate;

    public PresenceEventsDTO() {
    }

}
