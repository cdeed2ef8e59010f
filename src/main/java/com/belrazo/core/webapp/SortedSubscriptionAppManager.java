/*
 * Keeps the subscription apps in a TreeSet ordered newest first and turns the base manager's add,
 * remove and update events into one no-argument notification. The private constructor hands the
 * comparator-backed set to the base class and then registers this object as its own listener. Each
 * event from the base manager goes to every OnSubscriptionAppUpdatedListener, which must then
 * re-read the apps itself. cleanup() undoes that registration and drops all outside listeners.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class SortedSubscriptionAppManager extends SubscriptionAppManager
                                          implements SubscriptionAppManager.SubscriptionAppListener
{
    private static final String logTag = SortedSubscriptionAppManager.class.getSimpleName();

    public interface OnSubscriptionAppUpdatedListener {
        void onSubscriptionAppUpdated();
    }

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop is iterating.
     */
    private final CopyOnWriteArrayList<OnSubscriptionAppUpdatedListener> updatedListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Defines the TreeSet's iteration order and also which apps it treats as duplicates.
     */
    private static final Comparator<SubscriptionApp> recencyComparator
            = new Comparator<SubscriptionApp>() {
        @Override
        public int compare(SubscriptionApp subscriptionApp1, SubscriptionApp subscriptionApp2) {
            // Newer timestamps sort first. Apps with the same timestamp are ordered by hash, so
            // two such apps are both kept in the TreeSet.
            if (subscriptionApp1.equals(subscriptionApp2)) {
                // Apps that are equal by binder reference or by id compare as 0, so the TreeSet
                // keeps only the first one added.
                return 0;
            }
            // The arguments are swapped to sort descending: if app1 is at 100 and app2 at 200,
            // Long.compare(200, 100) is positive, so app2 comes first.
            int byTime = Long.compare(getLastTimeStamp(subscriptionApp2),
                    getLastTimeStamp(subscriptionApp1));
            if (byTime != 0) {
                return byTime;
            }
            int byHash = Integer.compare(subscriptionApp1.hashCode(), subscriptionApp2.hashCode());
            // If the hash codes also match, identity hash codes still tell two distinct objects
            // apart.
            return byHash != 0 ? byHash
                    : Integer.compare(System.identityHashCode(subscriptionApp1),
                            System.identityHashCode(subscriptionApp2));
        }
    };

    SortedSubscriptionAppManager(MyProfileInteractor profileInteractor,
                                 GroupBindersInteractor groupBindersInteractor)
    {
        this(profileInteractor, groupBindersInteractor, recencyComparator);
    }

    /**
     * Stops receiving base-manager events and drops every outside listener.
     */
    public void cleanup() {
        removeListener(this);
        updatedListeners.clear();
    }

    public void addOnSubscriptionAppUpdatedListener(OnSubscriptionAppUpdatedListener listener) {
        updatedListeners.add(listener);
    }

    /**
     * Uses the last article's timestamp when there is one, and otherwise falls back to the app's
     * own updated time.
     */
    public static long getLastTimeStamp(SubscriptionApp subscriptionApp) {
        SubscriptionArticle lastArticle = subscriptionApp.getLastArticle();
        return lastArticle == null
                ? subscriptionApp.getUpdatedTime() : lastArticle.getTimestamp();
    }

    public boolean hasSubscribedApps() {
        return !getSubscribedApps().isEmpty();
    }


    /**
     * The list of changed apps is not passed on; listeners get only a signal that something
     * changed.
     */
    @Override
    public void onSubscriptionAppAdded(List<SubscriptionApp> subscriptionApps) {
        Log.d(logTag, "onSubscriptionAppAdded");
        for (OnSubscriptionAppUpdatedListener l : updatedListeners) {
            l.onSubscriptionAppUpdated();
        }
    }

    @Override
    public void onSubscriptionAppRemoved(List<SubscriptionApp> subscriptionApps) {
        Log.d(logTag, "onSubscriptionAppRemoved");
        for (OnSubscriptionAppUpdatedListener l : updatedListeners) {
            l.onSubscriptionAppUpdated();
        }
    }

    @Override
    public void onSubscriptionAppUpdated(List<SubscriptionApp> subscriptionApps) {
        Log.d(logTag, "onSubscriptionAppUpdated");
        for (OnSubscriptionAppUpdatedListener l : updatedListeners) {
            l.onSubscriptionAppUpdated();
        }
    }

    public void removeOnSubscriptionAppUpdatedListener(OnSubscriptionAppUpdatedListener listener) {
        updatedListeners.remove(listener);
    }

    private SortedSubscriptionAppManager(MyProfileInteractor profileInteractor,
                                         GroupBindersInteractor groupBindersInteractor,
                                         Comparator<SubscriptionApp> comparator)
    {
        super(profileInteractor, groupBindersInteractor, new TreeSet<SubscriptionApp>(comparator));
        // Registers only after the super constructor has run, and that constructor may already
        // have started loading the apps.
        addListener(this);
    }
}
