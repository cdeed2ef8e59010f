/*
 * Presenter for the transaction list. initialize creates a binder interactor and registers this
 * object as both its binder callback and its transaction callback. onViewCreate attaches the view
 * and loads the binder, so initialize must run first. Once the binder loads, it subscribes to
 * transactions and gives the view only those with isAssignedToMe() true and status at most 30.
 * Later create, delete and update events go straight to the view, and updated items whose status
 * is above 30 are also sent as deletions so they leave the list. The view is dropped in
 * onViewDestroy, and every call to it is null-guarded.
 */
package com.belrazo.binder.ui.transactionlist;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.ArrayList;
import java.util.List;

public class TransListPresenterImpl implements TransListContract.Presenter,
        BinderInteractor.OnBinderCallback, BinderInteractor.OnTransactionCallback {

    private TransListContract.View view;
    private BinderInteractor interactor;
    private String binderId;

    /**
     * After this, fetchFlow does nothing. A second call is harmless, because interactor is already
     * null.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void fetchFlow(BinderTransaction tsn, Interactor.Callback<BinderFlow> callback) {
        // With no interactor the callback is never invoked, so the caller gets neither a flow nor
        // an error.
        if (interactor != null) {
            interactor.fetchFlow(tsn, callback);
        }
    }

    /**
     * Binder-level events other than a successful load are not used by this list and are ignored.
     */
    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderLoadFailed(int errorCode, String msg) {

    }

    @Override
    public void onBinderLoadSuccess(boolean notDeleted) {
        this.interactor.subscribeTransactions(new Interactor.Callback<List<BinderTransaction>>() {
            @Override
            public void onCompleted(List<BinderTransaction> tsnList) {
                List<BinderTransaction> myTsnList = new ArrayList<>();
                if (tsnList != null) {
                    for (BinderTransaction tsn : tsnList) {
                        // Keeps items whose isAssignedToMe() is true and whose status is at most
                        // 30: status 30 stays, 31 is dropped. A null tsnList still yields an empty
                        // list, which clears the view.
                        if (tsn != null && tsn.isAssignedToMe() && tsn.getStatus() <= 30) {
                            myTsnList.add(tsn);
                        }
                    }
                }

                if (view != null) {
                    view.setListItems(myTsnList);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long replId) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderTransactionsCreated(List<BinderTransaction> tsnList) {
        if (view != null) {
            view.notifyTransactionsCreated(tsnList);
        }
    }

    @Override
    public void onBinderTransactionsDeleted(List<BinderTransaction> tsnList) {
        if (view != null) {
            view.notifyTransactionsDeleted(tsnList);
        }
    }

    @Override
    public void onBinderTransactionsUpdated(List<BinderTransaction> tsnList) {
        // The view only redraws on updates and removes nothing, so items above status 30 are
        // collected next and sent through the delete path. For example, an update carrying items
        // with status 20 and 40 redraws the list, then deletes the status-40 item.
        if (view != null) {
            view.notifyTransactionsUpdated(tsnList);
        }

        List<BinderTransaction> completedTsnList = new ArrayList<>();
        for (BinderTransaction tsn : tsnList) {
            if (tsn.getStatus() > 30) {
                completedTsnList.add(tsn);
            }
        }

        if (!completedTsnList.isEmpty()) {
            onBinderTransactionsDeleted(completedTsnList);
        }
    }

    @Override
    public void initialize(String binderId) {
        // binderId and the interactor stored here are what onViewCreate later uses to load.
        this.binderId = binderId;
        this.interactor = new BinderInteractorImpl();
        this.interactor.init(this);
        this.interactor.setOnTransactionCallback(this);
    }

    @Override
    public void onViewCreate(TransListContract.View view) {
        // The view is set before loading, so callbacks triggered by load find it.
        this.view = view;
        this.interactor.load(binderId, null);
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMsg) {

    }

    @Override
    public void onViewDestroy() {
        // Interactor events still arrive after this, but they reach no view.
        this.view = null;
    }
}
