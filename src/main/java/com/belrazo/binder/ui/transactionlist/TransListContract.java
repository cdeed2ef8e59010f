/*
 * Pairs the view and presenter of a transaction list: the view takes a whole list through
 * setListItems, then receives created, deleted and updated transactions as separate batches.
 */
package com.belrazo.binder.ui.transactionlist;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/** The transaction list of a binder: the presenter is given the binder id and feeds the view. */
public interface TransListContract {

    interface View extends MvpView {
        void setListItems(List<BinderTransaction> tsnList);

        void notifyTransactionsCreated(List<BinderTransaction> transactions);

        void notifyTransactionsDeleted(List<BinderTransaction> transactions);

        void notifyTransactionsUpdated(List<BinderTransaction> transactions);
    }

    interface Presenter extends MvpPresenter<View, String> {
        /**
         * Reports the flow of one transaction through the given callback rather than through the
         * view.
         */
        void fetchFlow(BinderTransaction tsn, Interactor.Callback<BinderFlow> callback);
    }
}
