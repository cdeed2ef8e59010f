/*
 * Loads the flow for a page's binder object and forwards activity creation and deletion from it to
 * the page view. initialize must run first: it builds a BinderObject carrying the entity's
 * objectId and a BinderInteractorImpl. onViewCreate then stores the view and fetches the flow, and
 * a non-null result makes initFlowInteractor create a BinderFlowInteractorImpl with this presenter
 * as its callbacks and subscribe to activities. Events arriving while no view is attached are
 * dropped, and cleanup releases both interactors.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

public class PageProfilePresenterImpl implements PageProfileContract.Presenter,
        BinderFlowInteractor.OnBinderFlowCallback, BinderFlowInteractor.OnFlowActivityCallback {

    /**
     * Null before onViewCreate and after onViewDestroy; every forwarding callback checks it.
     */
    private PageProfileContract.View view;
    private BinderInteractor interactor;
    private BinderFlowInteractor flowInteractor;
    private EntityBase entity;
    private BinderObject binderObject;

    /**
     * Can run more than once; each interactor is released only once and then cleared.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
    }

    @Override
    public void initialize(EntityBase entity) {
        // initialize dereferences the entity, so it must not be null.
        this.entity = entity;
        this.binderObject = new BinderObject();
        binderObject.setObjectId(entity.getObjectId());
        interactor = new BinderInteractorImpl(binderObject);
    }

    /**
     * Reaches the fragment, which invalidates its page set.
     */
    @Override
    public void onActivitiesCreated(List<BinderFeed> activities) {
        if (view != null) {
            view.notifyActivitiesCreated(activities);
        }
    }

    @Override
    public void onActivitiesDeleted(List<BinderFeed> activities) {
        if (view != null) {
            view.notifyActivitiesDeleted(activities);
        }
    }

    @Override
    public void onActivitiesUpdated(List<BinderFeed> activities) {

    }

    @Override
    public void onBinderFlowDeleted() {

    }

    @Override
    public void onBinderFlowUpdated() {

    }

    @Override
    public void onFlowAttachmentsCreated(List<FlowReference> attachments) {

    }

    @Override
    public void onFlowAttachmentsDeleted(List<FlowReference> attachments) {

    }

    @Override
    public void onFlowAttachmentsUpdated(List<FlowReference> attachments) {

    }

    @Override
    public void onFlowTodoUpdated() {

    }

    @Override
    public void onViewCreate(PageProfileContract.View view) {
        this.view = view;

        // Without initialize or after cleanup there is no interactor, so no flow is fetched and
        // the view only receives nothing.
        if (interactor != null) {
            // Runs on every onViewCreate; a failed fetch or a null flow leaves no flow interactor,
            // so no activity events arrive.
            interactor.fetchFlow(entity, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow binderFlow) {
                    if (binderFlow != null) {
                        initFlowInteractor(binderFlow);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    /**
     * Any earlier flow interactor is cleaned first so that repeated view creation leaves a single
     * subscription.
     */
    private void initFlowInteractor(BinderFlow actualFlow) {
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        flowInteractor = new BinderFlowInteractorImpl();
        // This presenter serves as both the flow callback and the activity callback; the remaining
        // two arguments are null.
        flowInteractor.init(actualFlow, this, this, null, null);
        flowInteractor.subscribeActivities(new Interactor.Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> binderFeeds) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }
}
