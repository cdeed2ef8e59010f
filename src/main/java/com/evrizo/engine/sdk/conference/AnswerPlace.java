package com.evrizo.engine.sdk.conference;

/**
 * Where the conference calls the user back when joining.
 */
public enum AnswerPlace {
    /**
     * On every device of the user.
     */
    AnswerPlaceAll
}
