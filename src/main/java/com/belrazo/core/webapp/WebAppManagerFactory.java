/*
 * Eagerly created singleton that hands out one lazily built EmbeddedAppManager and one
 * SortedSubscriptionAppManager. It listens for user-state changes from the SDK. On NONE or ONLINE
 * it drops both cached managers, so the next getter call builds fresh ones from the current
 * profile. A single static GroupBindersInteractor is reused by every subscription manager this
 * factory builds.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.GroupBindersInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

public class WebAppManagerFactory {
    private static final String logTag = WebAppManagerFactory.class.getSimpleName();
    private static final WebAppManagerFactory instance = new WebAppManagerFactory();
    /**
     * Static, so it outlives the managers dropped on a user-state change and is passed to each new
     * one.
     */
    private static GroupBindersInteractor groupBindersInteractor = new GroupBindersInteractorImpl();
    private final MxBinderSdk.OnUserStateListener userStateListener = new MxBinderSdk.OnUserStateListener() {
        @Override
        public void onUserStateChanged(MxBinderSdk.UserState userState, int error) {
            // Only these two states clear the cache; any other state keeps the existing managers.
            if (userState == MxBinderSdk.UserState.NONE || userState == MxBinderSdk.UserState.ONLINE) {
                Log.d(logTag, "User state changed to {}, reset local instances...", userState);
                embeddedAppManager = null;
                sortedSubscriptionAppManager = null;
            }
        }
    };
    private EmbeddedAppManager embeddedAppManager = null;
    private SortedSubscriptionAppManager sortedSubscriptionAppManager = null;

    private WebAppManagerFactory() {
        SdkFactory.getBinderSdk().addUserStateListener(userStateListener);
    }

    /**
     * Builds the manager on the first call after startup or after a reset, and returns the cached
     * one after that.
     */
    public final EmbeddedAppManager getEmbeddedAppManager() {
        if (embeddedAppManager == null) {
            embeddedAppManager = new EmbeddedAppManager(MyProfileInteractorImpl.getInstance());
        }
        return embeddedAppManager;
    }

    /**
     * Building a new manager can start group-binder loading straight away, from the base manager's
     * constructor.
     */
    public final SortedSubscriptionAppManager getSortedSubscriptionAppManager() {
        if (sortedSubscriptionAppManager == null) {
            sortedSubscriptionAppManager = new SortedSubscriptionAppManager(MyProfileInteractorImpl.getInstance(), groupBindersInteractor);
        }
        return sortedSubscriptionAppManager;
    }

    public static WebAppManagerFactory getInstance() {
        return instance;
    }
}
