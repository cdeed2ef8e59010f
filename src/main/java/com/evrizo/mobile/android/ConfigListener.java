package com.evrizo.mobile.android;

/**
 * Reports connection changes; onError carries a numeric code and its cause.
 */
public interface ConfigListener {
    void onConnected();
    void onDisconnected();
    void onError(int code, Throwable t);
}
