package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.MyProfileInteractor;

/**
 * Base of the web app managers: they decide from the signed-in user's profile.
 */
abstract class WebAppManager {
    protected final MyProfileInteractor myProfileInteractor;

    WebAppManager(MyProfileInteractor profileInteractor) {
        myProfileInteractor = profileInteractor;
    }
}
