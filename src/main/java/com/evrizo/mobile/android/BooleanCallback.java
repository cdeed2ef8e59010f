/*
 * Callback that receives a single boolean outcome.
 */
package com.evrizo.mobile.android;

public interface BooleanCallback {
    void onResult(boolean result);
}
