package com.evrizo.mobile.android.groups;

import agents.AgentInfo;

/**
 * Who handles a missed group call and how far: {agent:{id, address, name, number}, state, note}.
 * An UNHANDLED call has no agent yet.
 */
public class CallAssignment {

    private AgentInfo agent;
    private CallLogEntry.AssignmentState state;
    private String note;

    public AgentInfo getAgent() {
        return agent;
    }

    public CallLogEntry.AssignmentState getState() {
        return state;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
