package com.evrizo.engine.sdk.conference;

/**
 * How often a conference repeats; the values of the native Conference.Frequency.
 */
public enum Frequency {
    Never,
    Daily,
    Weekly,
    Biweekly,
    Monthly
}
