package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.GroupBinder;

import java.util.List;

/**
 * The group binders of an org (the subscription apps) and the user's subscriptions to them.
 */
public interface GroupBindersInteractor extends Interactor {

    void init(String orgId, OnGroupBinderCallback callback);

    /**
     * The org's group binders now; later changes go to OnGroupBinderCallback.
     */
    void subscribe(Callback<List<GroupBinder>> callback);

    void subscribeGroupBinder(GroupBinder binder, Callback<Void> callback);

    void unsubscribeGroupBinder(GroupBinder binder, Callback<Void> callback);

    void cleanup();

    interface OnGroupBinderCallback {
        void onGroupBindersCreated(List<GroupBinder> binders);

        void onGroupBindersDeleted(List<GroupBinder> binders);

        void onGroupBindersUpdated(List<GroupBinder> binders);

        void onLastFeedUpdated(GroupBinder groupBinder);
    }
}
