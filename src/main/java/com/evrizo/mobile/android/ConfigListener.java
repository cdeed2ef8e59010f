package com.evrizo.mobile.android;

/**
 * Reports the mobile config downloads: one started, one finished; onError carries a numeric code
 * and its cause.
 */
public interface ConfigListener {
    void onUpdateStarted();
    void onUpdated();
    void onError(int code, Throwable t);
}
