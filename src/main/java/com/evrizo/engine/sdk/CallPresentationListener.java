package com.evrizo.engine.sdk;

public interface CallPresentationListener {
    /**
     * The incoming call's UI is to be shown now.
     */
    void onShowIncomingCallUi(Call call);
}
