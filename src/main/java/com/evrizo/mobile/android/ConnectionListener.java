/*
 * Callback pair reporting when a connection is made or lost.
 */
package com.evrizo.mobile.android;

public interface ConnectionListener {

    void onConnected();

    void onDisconnected();
}
