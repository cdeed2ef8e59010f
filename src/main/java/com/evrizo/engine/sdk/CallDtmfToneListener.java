/*
 * Receives each DTMF tone the engine reports for a call, through CallService.
 */
package com.evrizo.engine.sdk;

public interface CallDtmfToneListener {
    void onDtmfTone(Call call, Call.DtmfTones tone);
}
