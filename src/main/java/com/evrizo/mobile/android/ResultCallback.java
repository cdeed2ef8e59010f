/*
 * Callback reporting only whether an operation succeeded or failed.
 */
package com.evrizo.mobile.android;

public interface ResultCallback {

    void onSuccess();

    void onFailure();
}
