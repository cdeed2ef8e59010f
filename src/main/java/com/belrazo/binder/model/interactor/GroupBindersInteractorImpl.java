/*
 * Keeps a live view of an org's group binders and lets the user subscribe to one or unsubscribe
 * from it. init stores the org id and the change callback. subscribe then starts a
 * ListSubscription on the org object's "group_boards" list: the first good answer goes to the list
 * callback, and later diffs go to the change callback as created, deleted and updated binders.
 * lastFeedTimes lets a kept binder's new last-updated time be reported as a feed update. cleanup
 * stops the subscription and drops the callback and the recorded times.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GroupBindersInteractor over MxBinderSdk: the group binders are items of the org's
 * "group_boards" list; subscribing sets their "has_subscribe" flag.
 */
public class GroupBindersInteractorImpl implements GroupBindersInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Set by init and read when subscribe builds its subscription and each GroupBinder, so init
     * has to run before subscribe.
     */
    private String orgId;
    private OnGroupBinderCallback callback;
    private ListSubscription subscription;
    /**
     * Last-updated time per binder id, as last recorded; each later answer is compared against it
     * to spot feed changes.
     */
    private final Map<String, Long> lastFeedTimes = new HashMap<>();

    @Override
    public void init(String orgId, OnGroupBinderCallback callback) {
        this.orgId = orgId;
        this.callback = callback;
    }

    @Override
    public void subscribe(final Callback<List<GroupBinder>> listCallback) {
        // Only one subscription is live: the old one is unsubscribed, which clears its request id,
        // so its late answers no longer reach either callback.
        if (subscription != null) {
            subscription.stop();
        }
        subscription = new ListSubscription(sdk, orgId, "", "group_boards") {
            @Override
            void onList(List<String> ids) {
                List<GroupBinder> binders = binders(ids);
                for (GroupBinder binder : binders) {
                    // Seeds the baseline, so the first later change of a binder's time can be
                    // detected.
                    lastFeedTimes.put(binder.getId(), binder.getLastUpdatedTime());
                }
                if (listCallback != null) {
                    listCallback.onCompleted(binders);
                }
            }

            @Override
            void onChanged(List<String> added, List<String> removed, List<String> kept) {
                // With no change callback, later answers stop here and lastFeedTimes keeps its old
                // values.
                if (callback == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    callback.onGroupBindersCreated(binders(added));
                }
                if (!removed.isEmpty()) {
                    callback.onGroupBindersDeleted(binders(removed));
                }
                if (!kept.isEmpty()) {
                    List<GroupBinder> binders = binders(kept);
                    callback.onGroupBindersUpdated(binders);
                    for (GroupBinder binder : binders) {
                        // put returns the time recorded before. Say onList recorded 100 for a
                        // binder and this answer has 120: onLastFeedUpdated fires. A binder first
                        // seen in added has no entry, so its first kept answer only records its
                        // time.
                        Long before = lastFeedTimes.put(binder.getId(), binder.getLastUpdatedTime());
                        if (before != null && before != binder.getLastUpdatedTime()) {
                            callback.onLastFeedUpdated(binder);
                        }
                    }
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (listCallback != null) {
                    listCallback.onError(errorCode, message);
                }
            }
        };
        subscription.start();
    }

    @Override
    public void subscribeGroupBinder(GroupBinder binder, Callback<Void> callback) {
        setSubscribed(binder, true, callback);
    }

    @Override
    public void unsubscribeGroupBinder(GroupBinder binder, Callback<Void> callback) {
        setSubscribed(binder, false, callback);
    }

    private void setSubscribed(GroupBinder binder, boolean subscribed, Callback<Void> callback) {
        // Sets the binder's own "has_subscribe" flag with UPDATE_ITEM on its object and item id;
        // Requests.send reports the outcome.
        JsonRequest request = Requests.newRequest("UPDATE_ITEM", binder.getObjectId(), binder.getId());
        request.addDataItem("has_subscribe", subscribed);
        Requests.send(sdk, request, callback);
    }

    private List<GroupBinder> binders(List<String> ids) {
        List<GroupBinder> binders = new ArrayList<>();
        for (String id : ids) {
            // Builds a new handle per id on every call, in the order of ids.
            binders.add(new GroupBinder(sdk, orgId, id));
        }
        return binders;
    }

    @Override
    public void cleanup() {
        if (subscription != null) {
            subscription.stop();
            subscription = null;
        }
        callback = null;
        lastFeedTimes.clear();
    }
}
