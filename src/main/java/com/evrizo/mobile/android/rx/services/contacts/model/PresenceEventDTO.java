/*
 * Gson model of one presence event: start and end strings, privacy and modifiable flags, an
 * activity name, a busy type, access strings, a source and an integer priority. No getters or
 * setters are declared, so its private fields are reached only through reflection such as Gson's.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import com.google.gson.annotations.SerializedName;

public class PresenceEventDTO {

    @SerializedName("presenceId")
    private String presenceId;
    @SerializedName("dt-start")
    private String dtStart;
    @SerializedName("dt-end")
    private String dtEnd;
    /**
     * Named privateFlag because private is a Java keyword; the annotation maps it to the "private"
     * key.
     */
    @SerializedName("private")
    private boolean privateFlag;
    @SerializedName("modifiable")
    private boolean modifiable;
    @SerializedName("activity")
    private String activity;
    @SerializedName("busyType")
    private String busyType;
    @SerializedName("activityAccess")
    private String activityAccess;
    @SerializedName("futurePresenceAccess")
    private String futurePresenceAccess;
    @SerializedName("roleAccess")
    private String roleAccess;
    @SerializedName("noteAccess")
    private String noteAccess;
    @SerializedName("source")
    private String source;
    @SerializedName("priority")
    private int priority;
    /**
     * deleted is the only field here without a SerializedName annotation, and there is no constructor or
     * setter for it.
     */
    private boolean deleted;

    public PresenceEventDTO() {
    }

}
