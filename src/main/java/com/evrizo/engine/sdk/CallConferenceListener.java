/*
 * Receives conference events. CallService forwards each native one with the call's shared object
 * and maps the request kind by constant name, so these three names must equal the native ones.
 */
package com.evrizo.engine.sdk;

public interface CallConferenceListener {

    enum CallConferenceRequest {
        CallConferenceRequestAdd,
        CallConferenceRequestRemove,
        CallConferenceRequestLeave
    }

    void onConferenceCreated(Call call);

    void onConferenceLeave(Call call);

    void onConferenceParticipantJoined(Call call, String participantId);

    void onConferenceParticipantLeft(Call call, String participantId);

    void onConferenceRequestFailed(Call call, CallConferenceRequest request);

    void onConferenceRequestSucceeded(Call call, CallConferenceRequest request, String participantId);
}
