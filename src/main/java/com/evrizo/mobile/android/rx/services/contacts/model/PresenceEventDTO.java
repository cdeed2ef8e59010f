package com.evrizo.mobile.android.rx.services.contacts.model;

import w8.c_2;

public class PresenceEventDTO {

    @c_2("presenceId")
    private String presenceId;
    /**
     * Start and end are kept as raw strings.
     */
    @c_2("dt-start")
    private String dtStart;
    @c_2("dt-end")
    private String dtEnd;
    @c_2("private")
    private boolean privateFlag;
    @c_2("modifiable")
    private boolean modifiable;
    @c_2("activity")
    private String activity;
    @c_2("busyType")
    private String busyType;
    @c_2("activityAccess")
    private String activityAccess;
    @c_2("futurePresenceAccess")
    private String futurePresenceAccess;
    @c_2("roleAccess")
    private String roleAccess;
    @c_2("noteAccess")
    private String noteAccess;
    @c_2("source")
    private String source;
    @c_2("priority")
    private int priority;
    /**
     * deleted is the only field here without a c_2 annotation, and there is no constructor or
     * setter for it.
     */
    private boolean deleted;

    public PresenceEventDTO() {
    }

}
