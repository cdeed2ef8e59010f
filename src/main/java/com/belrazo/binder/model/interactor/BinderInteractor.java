package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Loads one binder and keeps its members and transactions up to date.
 */
public interface BinderInteractor extends Interactor {

    /**
     * Drops the subscriptions and callbacks.
     */
    void cleanup();

    void init(OnBinderCallback callback);

    void setOnTransactionCallback(OnTransactionCallback callback);

    /**
     * Loads the binder with this id; the outcome also reaches OnBinderCallback.
     */
    void load(String binderId, Callback<Void> callback);

    /**
     * The binder's transactions now; later changes go to OnTransactionCallback.
     */
    void subscribeTransactions(Callback<List<BinderTransaction>> callback);

    /**
     * The flow whose base object is entity, or null when it has none.
     */
    void fetchFlow(EntityBase entity, Callback<BinderFlow> callback);

    /**
     * How the user's read state stood when entering the binder.
     */
    enum ReadStatus {
    }

    interface OnBinderCallback {
        void onBinderDeleted();

        void onBinderLoadError(int errorCode, String errorMsg);

        void onBinderLoadFailed(int errorCode, String msg);

        void onBinderLoadSuccess(boolean notDeleted);

        void onBinderMemberTyping(BinderMember member, long replId);

        void onBinderMembersCreated(List<BinderMember> members);

        void onBinderMembersDeleted(List<BinderMember> members);

        void onBinderMembersUpdated(List<BinderMember> members);

        void onBinderUpdated();

        void onBinderThumbnailUpdated();

        void onUserEnterBinder(ReadStatus readStatus);

        void onBinderUpToDate();

        void onBinderUpToDateFailed(int errorCode, String errorMsg);
    }

    interface OnTransactionCallback {
        void onBinderTransactionsCreated(List<BinderTransaction> tsnList);

        void onBinderTransactionsDeleted(List<BinderTransaction> tsnList);

        void onBinderTransactionsUpdated(List<BinderTransaction> tsnList);
    }
}
