/*
 * Reports whether the embedded web app is available by checking if the current user's profile has
 * a portal, logging each answer before returning it.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

public class EmbeddedAppManager extends WebAppManager {
    private static final String logTag = EmbeddedAppManager.class.getSimpleName();

    EmbeddedAppManager(MyProfileInteractor profileInteractor) {
        super(profileInteractor);
    }

    public boolean isEnabled() {
        boolean enabled = myProfileInteractor.getCurrentUser().hasPortal();
        Log.d(logTag, "isEnabled: " + enabled);
        return enabled;
    }
}
