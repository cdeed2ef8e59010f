package com.evrizo.engine.sdk;

/**
 * One party of a conference call, over the engine's native CallParty.
 */
public class CallParty {
    private final com.evrizo.engine.CallParty party;

    public CallParty(String participantId, String remotePartyId, String remotePartyDisplayName, String remotePartyDisplayNumber) {
        party = new com.evrizo.engine.CallParty(participantId, remotePartyId, remotePartyDisplayName, remotePartyDisplayNumber);
    }

    /**
     * A copy of a native party, so it outlives the list it came from.
     */
    public CallParty(com.evrizo.engine.CallParty party) {
        this(party.getParticipantId(), party.getRemotePartyId(), party.getRemotePartyDisplayName(), party.getRemotePartyDisplayNumber());
    }

    public String getParticipantId() {
        return party.getParticipantId();
    }

    public String getRemotePartyId() {
        return party.getRemotePartyId();
    }

    public String getRemotePartyDisplayName() {
        return party.getRemotePartyDisplayName();
    }

    public String getRemotePartyDisplayNumber() {
        return party.getRemotePartyDisplayNumber();
    }
}
