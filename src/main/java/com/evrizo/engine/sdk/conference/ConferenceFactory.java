package com.evrizo.engine.sdk.conference;

import com.evrizo.engine.sdk.conference.impl.ConferenceImpl;

public class ConferenceFactory {
    /**
     * An empty conference, to fill in and pass to ConferenceService.createConference.
     */
    public static Conference getNewConference() {
        return new ConferenceImpl();
    }
}
