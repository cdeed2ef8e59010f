/*
 * Loads a binder by subscribing to its "users" list and turns that list's answers into binder
 * events. The full list ends the load, and each change reports member changes and a binder update,
 * or the binder's deletion. A separate subscription follows "transactions", and fetchFlow reads
 * the "flows" list straight from the SDK without a request. Both subscribeTransactions and
 * fetchFlow need a binder, given by load or by the constructor.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * BinderInteractor over MxBinderSdk: loading subscribes to the binder's member list ("users"),
 * whose answers also tell of any change of the binder; transactions come from its "transactions"
 * list and flows from its "flows" list.
 */
public class BinderInteractorImpl implements BinderInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Replaced by each load; it holds only the binder id, from which members and transactions take
     * their object id.
     */
    private BinderObject binderObject;
    private OnBinderCallback binderCallback;
    private OnTransactionCallback transactionCallback;
    private ListSubscription memberSubscription;
    private ListSubscription transactionSubscription;

    /**
     * Leaves the binder unset, so load must run before subscribeTransactions.
     */
    public BinderInteractorImpl() {
    }

    /**
     * For an already loaded binder: fetchFlow works without load.
     */
    public BinderInteractorImpl(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    @Override
    public void init(OnBinderCallback callback) {
        binderCallback = callback;
    }

    @Override
    public void setOnTransactionCallback(OnTransactionCallback callback) {
        transactionCallback = callback;
    }

    @Override
    public void load(String binderId, final Callback<Void> callback) {
        // A new load stops the previous binder's member subscription, so its events do not mix
        // with the new binder's.
        if (memberSubscription != null) {
            memberSubscription.stop();
        }
        binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        memberSubscription = new ListSubscription(sdk, binderId, "", "users") {
            @Override
            void onList(List<String> ids) {
                // The ids are not used. The callback completes with null, and the binder callback
                // is told whether the binder is still present.
                if (callback != null) {
                    callback.onCompleted(null);
                }
                if (binderCallback != null) {
                    binderCallback.onBinderLoadSuccess(!binderObject.isDeleted());
                }
            }

            @Override
            void onChanged(List<String> added, List<String> removed, List<String> kept) {
                if (binderCallback == null) {
                    return;
                }
                // A deleted binder ends the change handling: no member or update callbacks follow.
                if (binderObject.isDeleted()) {
                    binderCallback.onBinderDeleted();
                    return;
                }
                if (!added.isEmpty()) {
                    binderCallback.onBinderMembersCreated(members(added));
                }
                if (!removed.isEmpty()) {
                    binderCallback.onBinderMembersDeleted(members(removed));
                }
                if (!kept.isEmpty()) {
                    binderCallback.onBinderMembersUpdated(members(kept));
                }
                // Sent on every change of a binder that is not deleted, after any member
                // callbacks.
                binderCallback.onBinderUpdated();
            }

            @Override
            void onError(int errorCode, String message) {
                // A failure goes to both the load callback and onBinderLoadFailed.
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
                if (binderCallback != null) {
                    binderCallback.onBinderLoadFailed(errorCode, message);
                }
            }
        };
        memberSubscription.start();
    }

    @Override
    public void subscribeTransactions(final Callback<List<BinderTransaction>> callback) {
        if (transactionSubscription != null) {
            transactionSubscription.stop();
        }
        // Reads the binder id now, so a later load does not move this subscription to the new
        // binder.
        transactionSubscription = new ListSubscription(sdk, binderObject.getObjectId(), "", "transactions") {
            @Override
            void onList(List<String> ids) {
                if (callback != null) {
                    callback.onCompleted(transactions(ids));
                }
            }

            @Override
            void onChanged(List<String> added, List<String> removed, List<String> kept) {
                // Without transactionCallback, changes are dropped; it can be set with
                // setOnTransactionCallback before or after this call.
                if (transactionCallback == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    transactionCallback.onBinderTransactionsCreated(transactions(added));
                }
                if (!removed.isEmpty()) {
                    transactionCallback.onBinderTransactionsDeleted(transactions(removed));
                }
                if (!kept.isEmpty()) {
                    transactionCallback.onBinderTransactionsUpdated(transactions(kept));
                }
            }

            @Override
            void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
        transactionSubscription.start();
    }

    @Override
    public void fetchFlow(EntityBase entity, Callback<BinderFlow> callback) {
        String objectId = entity.getObjectId();
        // Read synchronously from the SDK, so the callback is called before fetchFlow returns.
        List<String> flowIds = sdk.getPropertyStringArrayValue(objectId, "", "flows");
        BinderFlow found = null;
        if (flowIds != null) {
            for (String flowId : flowIds) {
                // The first flow whose base_object equals the entity's id wins. Example: with
                // flows [f1, f2], where only f2 has base_object "p7", and an entity with id "p7",
                // the result is a flow with id f2 in the entity's binder. With no match, or no
                // flows list, the callback gets null.
                if (StringUtils.isEqual(sdk.getPropertyStringValue(objectId, flowId, "base_object"), entity.getId())) {
                    found = new BinderFlow();
                    found.setId(flowId);
                    found.setObjectId(objectId);
                    break;
                }
            }
        }
        if (callback != null) {
            callback.onCompleted(found);
        }
    }

    @Override
    public void cleanup() {
        // binderObject stays, so fetchFlow still works after cleanup.
        if (memberSubscription != null) {
            memberSubscription.stop();
            memberSubscription = null;
        }
        if (transactionSubscription != null) {
            transactionSubscription.stop();
            transactionSubscription = null;
        }
        binderCallback = null;
        transactionCallback = null;
    }

    /**
     * Members and transactions carry only their id and the binder id.
     */
    private List<BinderMember> members(List<String> ids) {
        List<BinderMember> members = new ArrayList<>();
        for (String id : ids) {
            BinderMember member = new BinderMember();
            member.setId(id);
            member.setObjectId(binderObject.getObjectId());
            members.add(member);
        }
        return members;
    }

    private List<BinderTransaction> transactions(List<String> ids) {
        List<BinderTransaction> transactions = new ArrayList<>();
        for (String id : ids) {
            BinderTransaction transaction = new BinderTransaction();
            transaction.setId(id);
            transaction.setObjectId(binderObject.getObjectId());
            transactions.add(transaction);
        }
        return transactions;
    }
}
