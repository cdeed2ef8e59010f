/*
 * Loads the current org's group binders and keeps them, wrapped as SubscriptionApp, in a
 * collection that the caller supplies, so the caller chooses the collection's order and duplicate
 * rules. The constructor starts initialize() only when the user has a subscription. initialize()
 * registers groupBinderCallback for later changes and asks for the full list through
 * retrieveCallback, which replaces the contents and marks the state READY. Create, delete and
 * update events change the collection and are passed on to the SubscriptionAppListeners. Subscribe
 * and unsubscribe requests go to the interactor, and their results come back through a
 * SubscriptionActionListener.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SubscriptionAppManager extends WebAppManager {
    private static final String logTag = SubscriptionAppManager.class.getSimpleName();

    /**
     * initState moves from NONE to INITIALIZING to READY. It goes back to NONE on a retrieval
     * error or a reset, which lets initialize() run again.
     */
    private static final int INIT_STATE_NONE = 0;
    private static final int INIT_STATE_INITIALIZING = 1;
    private static final int INIT_STATE_READY = 2;

    interface SubscriptionAppListener {
        void onSubscriptionAppAdded(List<SubscriptionApp> apps);

        void onSubscriptionAppRemoved(List<SubscriptionApp> apps);

        void onSubscriptionAppUpdated(List<SubscriptionApp> apps);
    }

    public interface SubscriptionActionListener {
        void onSuccess();

        void onFailure();
    }

    private final AtomicInteger initState = new AtomicInteger(INIT_STATE_NONE);
    private final GroupBindersInteractor groupBindersInteractor;
    /**
     * Supplied by the caller, and every add, remove and iteration follows that collection's rules.
     */
    private final Collection<SubscriptionApp> subscriptionApps;
    private final CopyOnWriteArrayList<SubscriptionAppListener> listeners = new CopyOnWriteArrayList<>();
    private final MyProfileInteractor.OnMyProfileCallback profileCallback = new MyProfileInteractor.OnMyProfileCallback() {
        @Override
        public void onProfileUpdated() {}

        @Override
        public void onTagUpdated(MxTag tag) {}

        @Override
        public void onMeetRoomUpdated(BinderObject binder) {}

        @Override
        public void onOrgUpToDate() {}

        @Override
        public void onUserUpgrading() {}

        @Override
        public void onUserUpgradeCompleted() {}

        @Override
        public void onUserOrgUpdated() {
            // On an org change, the state is reset first so that initialize() passes its NONE
            // check and loads the new org's binders.
            Log.d(logTag, "onUserOrgUpdated, reset...");
            resetState();
            initialize();
        }

        @Override
        public void onEmailVerified() {}
    };
    private final GroupBindersInteractor.OnGroupBinderCallback groupBinderCallback = new GroupBindersInteractor.OnGroupBinderCallback() {
        @Override
        public void onGroupBindersCreated(List<GroupBinder> binders) {
            Log.d(logTag, "onGroupBindersCreated, " + binders);
            // Builds new wrappers each time; they match the existing ones by equals, not by
            // reference.
            List<SubscriptionApp> apps = wrapBinders(binders);
            subscriptionApps.addAll(apps);
            for (SubscriptionAppListener l : listeners) {
                l.onSubscriptionAppAdded(apps);
            }
        }

        @Override
        public void onGroupBindersDeleted(List<GroupBinder> binders) {
            Log.d(logTag, "onGroupBindersDeleted, " + binders);
            // The deleted binders are wrapped only so that equals can match existing entries by
            // binder or id. Each stored app is removed once any wrapper matches it.
            List<SubscriptionApp> apps = wrapBinders(binders);
            final Iterator<SubscriptionApp> iterator = subscriptionApps.iterator();
            while (iterator.hasNext()) {
                final SubscriptionApp next = iterator.next();
                for (SubscriptionApp app : apps) {
                    if (next.equals(app)) {
                        iterator.remove();
                        break;
                    }
                }
            }
            for (SubscriptionAppListener l : listeners) {
                l.onSubscriptionAppRemoved(apps);
            }
        }

        @Override
        public void onGroupBindersUpdated(List<GroupBinder> binders) {
            Log.d(logTag, "onGroupBindersUpdated, " + binders);
            // The collection itself is not changed; listeners get the new wrappers and decide what
            // to do with them.
            List<SubscriptionApp> apps = wrapBinders(binders);
            for (SubscriptionAppListener l : listeners) {
                l.onSubscriptionAppUpdated(apps);
            }
        }

        @Override
        public void onLastFeedUpdated(GroupBinder groupBinder) {
            Log.d(logTag, "onLastFeedUpdated, " + groupBinder);
        }
    };

    private final Interactor.Callback<List<GroupBinder>> retrieveCallback
            = new Interactor.Callback<List<GroupBinder>>() {
        @Override
        public void onCompleted(List<GroupBinder> groupBinders) {
            Log.d(logTag, "retrieve GroupBinders, " + groupBinders);
            // Clearing first makes this a full replacement, so apps missing from the new list are
            // dropped.
            subscriptionApps.clear();
            List<SubscriptionApp> apps = wrapBinders(groupBinders);
            subscriptionApps.addAll(apps);

            // READY is set before listeners are told, so they see a finished state.
            initState.set(INIT_STATE_READY);
            for (SubscriptionAppListener l : listeners) {
                l.onSubscriptionAppAdded(apps);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            // Going back to NONE lets a later initialize() call try again.
            initState.set(INIT_STATE_NONE);
            Log.w(logTag, "Failed to retrieve GroupBinders, code={}, message={}", errorCode, message);
        }
    };

    SubscriptionAppManager(MyProfileInteractor profileInteractor,
                           GroupBindersInteractor groupBindersInteractor,
                           Collection<SubscriptionApp> subscriptionApps)
    {
        super(profileInteractor);
        this.groupBindersInteractor = groupBindersInteractor;
        this.subscriptionApps = subscriptionApps;
        // Empties the supplied collection so that it holds only binders loaded by this manager.
        this.subscriptionApps.clear();
        if (isEnabled()) {
            initialize();
        }
    }

    private boolean isEnabled() {
        boolean enabled = myProfileInteractor.getCurrentUser().hasSubscription();
        Log.d(logTag, "isEnabled: " + enabled);
        return enabled;
    }

    public List<SubscriptionApp> getFreeSubscribeApps() {
        List<SubscriptionApp> apps = new ArrayList<>(subscriptionApps.size());
        for (SubscriptionApp app : subscriptionApps) {
            if (app.isFreeSubscription()) {
                apps.add(app);
            }
        }
        return apps;
    }

    public List<SubscriptionApp> getSubscribedApps() {
        // When the user has no subscription, this returns an empty list even if apps are still
        // stored.
        List<SubscriptionApp> apps = new ArrayList<>(isEnabled() ? subscriptionApps.size() : 0);
        if (isEnabled()) {
            for (SubscriptionApp app : subscriptionApps) {
                if (app.isSubscribed()) {
                    apps.add(app);
                }
            }
        }
        return apps;
    }

    public boolean hasUnreadArticles() {
        boolean retVal = false;
        if (isEnabled()) {
            for (SubscriptionApp app : subscriptionApps) {
                if (app.hasUnreadArticles()) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * The outcome goes only to actionListener; this manager's collection changes only through the
     * binder callbacks.
     */
    public void subscribe(SubscriptionApp app, SubscriptionActionListener actionListener) {
        groupBindersInteractor.subscribeGroupBinder(app.getBinder(), actionCallback(actionListener));
    }

    public void unsubscribe(SubscriptionApp app, SubscriptionActionListener actionListener) {
        groupBindersInteractor.unsubscribeGroupBinder(app.getBinder(), actionCallback(actionListener));
    }

    /**
     * Drops every registered listener and cleans up the interactor before any re-initialization.
     */
    private void resetState() {
        initState.set(INIT_STATE_NONE);
        listeners.clear();
        groupBindersInteractor.cleanup();
    }

    void removeListener(SubscriptionAppListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only a NONE state starts loading, so repeated calls during loading or after READY do
     * nothing.
     */
    private void initialize() {
        if (initState.get() == INIT_STATE_NONE) {
            groupBindersInteractor.init(myProfileInteractor.getOrgId(), groupBinderCallback);
            groupBindersInteractor.subscribe(retrieveCallback);
            // compareAndSet only moves NONE to INITIALIZING, so a READY already set by
            // retrieveCallback is not overwritten.
            initState.compareAndSet(INIT_STATE_NONE, INIT_STATE_INITIALIZING);
        }
    }

    void addListener(SubscriptionAppListener listener) {
        listeners.add(listener);
    }

    private List<SubscriptionApp> wrapBinders(List<GroupBinder> binders) {
        List<SubscriptionApp> wrappers = new ArrayList<>(binders.size());
        for (GroupBinder binder : binders) {
            wrappers.add(new SubscriptionApp(binder, myProfileInteractor));
        }
        return wrappers;
    }

    private static Interactor.Callback<Void> actionCallback(final SubscriptionActionListener listener) {
        // A null listener gives a null callback, so the request is sent with no one told of the
        // result.
        return listener == null ? null : new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                listener.onSuccess();
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.onFailure();
            }
        };
    }

    /**
     * Returns a copy, so callers can change the list without touching the stored collection.
     */
    public List<SubscriptionApp> getSubscriptionApps() {
        return new ArrayList<>(subscriptionApps);
    }
}
