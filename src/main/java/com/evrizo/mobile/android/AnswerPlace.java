package com.evrizo.mobile.android;

/**
 * A place where the user can answer calls (for example a desk phone or the mobile), as listed in
 * the mobile config's "answerplaces".
 */
public class AnswerPlace {

    private final String identifier;
    private final String name;

    public AnswerPlace(String argId, String argName) {
        identifier = argId;
        name = argName;
    }
}
