package com.evrizo.engine.sdk;

public interface CallLifecycleListener {
    void onCallCreated(Call call);

    /**
     * The call is still listed by CallService.getCalls while this runs.
     */
    void onCallTerminated(Call call);
}
