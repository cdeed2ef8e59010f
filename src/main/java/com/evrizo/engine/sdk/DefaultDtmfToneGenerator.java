/*
 * Plays local DTMF feedback. onDtmfTone maps a Call.DtmfTones value to the matching ToneGenerator
 * constant and sounds it for 200 ms on the voice-call stream. Any tone still sounding is stopped
 * first, so rapid presses cut each other off rather than overlap, and values with no mapping play
 * nothing.
 */
package com.evrizo.engine.sdk;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.evrizo.engine.logger.LogUtils;

/**
 * A default implementation of a tone generator that plays DTMF tones via the {@link ToneGenerator}.
 */
public class DefaultDtmfToneGenerator implements CallDtmfToneListener {

    /**
     * ToneGenerator volume, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;

    /**
     * One generator per instance, created with the object and reused for every digit.
     */
    private final ToneGenerator mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);

    @Override
    public void onDtmfTone(Call call, Call.DtmfTones tone) {

        LogUtils.d("DefaultDtmfToneGenerator", "onDtmfTone for call - " + call.getUniqueId() + " , " + tone );
        int toneVal = getDtmfToneId(tone);
        // -1 means there is no DTMF mapping, so nothing is stopped or started.
        if(toneVal != -1) {
            mToneGenerator.stopTone();
            mToneGenerator.startTone(toneVal, 200);
        }
    }

    /**
     * Star and hash map to ToneGenerator's TONE_DTMF_S and TONE_DTMF_P, and any other value falls
     * through to -1. A null tone makes the switch throw NullPointerException.
     */
    private int getDtmfToneId(Call.DtmfTones tone) {
        int toneId = -1;
        switch(tone) {
            case Tone0:
                toneId = ToneGenerator.TONE_DTMF_0;
                break;
            case Tone1:
                toneId = ToneGenerator.TONE_DTMF_1;
                break;
            case Tone2:
                toneId = ToneGenerator.TONE_DTMF_2;
                break;
            case Tone3:
                toneId = ToneGenerator.TONE_DTMF_3;
                break;
            case Tone4:
                toneId = ToneGenerator.TONE_DTMF_4;
                break;
            case Tone5:
                toneId = ToneGenerator.TONE_DTMF_5;
                break;
            case Tone6:
                toneId = ToneGenerator.TONE_DTMF_6;
                break;
            case Tone7:
                toneId = ToneGenerator.TONE_DTMF_7;
                break;
            case Tone8:
                toneId = ToneGenerator.TONE_DTMF_8;
                break;
            case Tone9:
                toneId = ToneGenerator.TONE_DTMF_9;
                break;
            case ToneStar:
                toneId = ToneGenerator.TONE_DTMF_S;
                break;
            case ToneHash:
                toneId = ToneGenerator.TONE_DTMF_P;
                break;
        }
        return toneId;
    }

}
