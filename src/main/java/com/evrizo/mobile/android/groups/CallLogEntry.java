package com.evrizo.mobile.android.groups;

import android.os.Bundle;

import agents.AgentInfo;

/**
 * One call of a distribution group's call log, as the server lists it: {logId, groupId, type,
 * callerId, timestamp (ISO), callCount, forwardReason, agent, forwardedTo, assignment, flagged,
 * queueTime (s), callDuration (s), diversionNumber, metadata}. callerId is the caller's number,
 * which a call back dials. callCount is how many calls of the same caller the row stands for.
 */
public class CallLogEntry {

    /** The log's filter tabs and an entry's outcome. */
    public enum CallLogType {
        ALL,
        MISSED,
        FORWARDED,
        ANSWERED;

        /** The type of that name; an unknown or empty name gives ALL. */
        public static CallLogType stringToEnum(String name) {
            for (CallLogType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ALL;
        }
    }

    /** The state of a missed call's assignment. */
    public enum AssignmentState {
        UNHANDLED,
        INPROGRESS,
        HANDLED
    }

    /** Why a call was forwarded, where the log shows it with an icon. */
    public enum ForwardReason {
        NIGHTMODE,
        QUEUE_CLOSED
    }

    private long logId;
    private int groupId;
    private CallLogType type;
    private String callerId;
    private String timestamp;
    private int callCount = 1;
    private ForwardReason forwardReason;
    private AgentInfo agent;
    private AgentInfo forwardedTo;
    private CallAssignment assignment;
    private boolean flagged;
    private long queueTime;
    private long callDuration;
    private String diversionNumber;
    private String metadata;

    /**
     * Makes the app's Parcelable types (groups, agents) readable in a context menu's extras.
     */
    public static void handleExtras(Bundle extras) {
        extras.setClassLoader(CallLogEntry.class.getClassLoader());
    }

    public long getLogId() {
        return logId;
    }

    public long getEntryId() {
        return logId;
    }

    public int getGroupId() {
        return groupId;
    }

    public CallLogType getType() {
        return type;
    }

    public String getCallerId() {
        return callerId;
    }

    /** The number a call back dials: the caller's. */
    public String getDestination() {
        return callerId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getCallCount() {
        return callCount;
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }

    public ForwardReason getForwardReason() {
        return forwardReason;
    }

    /** The agent who took the call. */
    public AgentInfo getAgent() {
        return agent;
    }

    /** Where a forwarded call went. */
    public AgentInfo getForwardedTo() {
        return forwardedTo;
    }

    public AgentInfo getForwardAgent() {
        return forwardedTo;
    }

    public CallAssignment getAssignment() {
        return assignment;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public long getQueueTime() {
        return queueTime;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public String getDiversionNumber() {
        return diversionNumber;
    }

    public String getMetadata() {
        return metadata;
    }

    /** The note of the call's assignment; null without one. */
    public String getNote() {
        return assignment != null ? assignment.getNote() : null;
    }

    public void setNote(String note) {
        if (assignment != null) {
            assignment.setNote(note);
        }
    }
}
