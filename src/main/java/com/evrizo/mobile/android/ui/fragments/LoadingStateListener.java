package com.evrizo.mobile.android.ui.fragments;

/**
 * Listener notified when a loading state changes.
 */
public interface LoadingStateListener {

    /**
     * Invoked when the loading state has changed.
     *
     * @param isLoading true if loading is active, false otherwise
     */
    void onLoadingChanged(boolean isLoading);

}
