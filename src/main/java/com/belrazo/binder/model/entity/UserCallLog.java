/*
 * Exposes one call-log record's properties as typed getters, with the call id and meet id cached
 * after their first non-empty read. Identity for equals and hashCode is the call id alone, while
 * isSame compares who and what the call involved, so two logs can be the same by isSame yet not
 * equal.
 */
package com.belrazo.binder.model.entity;

import util.StringUtils;

public class UserCallLog extends EntityBase {
    /**
     * Cached only when non-empty; an empty read leaves the field to be read again on the next
     * call.
     */
    private String callId;
    private String meetId;

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public long getCallCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("end_time");
    }

    public String getCallId() {
        if (StringUtils.isEmpty(callId)) {
            callId = super.getProperty("call_id");
        }
        return callId;
    }

    /**
     * Taken from the "session_key" property, and re-read on each call until a non-empty value
     * comes back.
     */
    public String getMeetId() {
        if (StringUtils.isEmpty(meetId)) {
            meetId = super.getProperty("session_key");
        }
        return meetId;
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("start_time");
    }

    public int getCallStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getCallType() {
        return super.getPropertyIntValue("type");
    }

    public long getCallUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public int getClientType() {
        return super.getPropertyIntValue("client_type");
    }

    public int getPeerClientType() {
        return super.getPropertyIntValue("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getProperty("peer_sip_address");
    }

    public String getPeerUserId() {
        return super.getProperty("peer_user_id");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public String getSipCallId() {
        return super.getProperty("sip_call_id");
    }

    /**
     * Two logs are equal when their call ids match, read through getCallId so the cache fills as a
     * side effect; the exact class must match, so a subclass never equals a UserCallLog.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || UserCallLog.class != o.getClass()) {
            return false;
        }

        UserCallLog that = (UserCallLog) o;
        return StringUtils.isEqual(getCallId(), that.getCallId());
    }

    /**
     * Hashes only the call id, in line with equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        String id = getCallId();
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Five status codes count as completed, 200, 210, 220, 230 and 240; any other status, such as
     * 100, gives false.
     */
    public boolean isCallCompleted() {
        int status = getCallStatus();
        return status == 200
                || status == 210
                || status == 220
                || status == 230
                || status == 240;
    }

    /**
     * Compares call type, both client types and the peer user id, and ignores the call id, the
     * times and the status.
     */
    public boolean isSame(UserCallLog other) {
        if (this == other) {
            return true;
        }
        if (other == null || UserCallLog.class != other.getClass()) {
            return false;
        }
        return getCallType() == other.getCallType() &&
                getClientType() == other.getClientType() &&
                getPeerClientType() == other.getPeerClientType() &&
                StringUtils.isEqual(getPeerUserId(), other.getPeerUserId());
    }

    @Override
    public String toString() {
        // Reads every field through its getter, so printing can fill the meet id cache.
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getMeetId() + '\'' +
                ", callState='" + getCallStatus() + '\'' +
                ", callType='" + getCallType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
