/*
 * Declares how a flow view is kept current. BinderFlowInteractorImpl subscribes at init and
 * reports each list's changes through one of four callback interfaces, one per kind of content.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFollower;
import com.belrazo.binder.model.entity.FlowReference;

import java.util.List;

/**
 * Keeps one flow, its attachments, activities, comments and followers up to date.
 */
public interface BinderFlowInteractor extends Interactor {

    /**
     * Drops the subscriptions and callbacks.
     */
    void cleanup();

    /**
     * Any callback may be null.
     */
    void init(BinderFlow flow, OnBinderFlowCallback flowCallback, OnFlowActivityCallback activityCallback,
              OnFlowCommentCallback commentCallback, OnFlowFollowerCallback followerCallback);

    /**
     * The flow's activities now; later changes go to OnFlowActivityCallback.
     */
    void subscribeActivities(Callback<List<BinderFeed>> callback);

    interface OnBinderFlowCallback {
        void onBinderFlowDeleted();

        void onBinderFlowUpdated();

        void onFlowAttachmentsCreated(List<FlowReference> attachments);

        void onFlowAttachmentsDeleted(List<FlowReference> attachments);

        void onFlowAttachmentsUpdated(List<FlowReference> attachments);

        void onFlowTodoUpdated();
    }

    interface OnFlowActivityCallback {
        void onActivitiesCreated(List<BinderFeed> activities);

        void onActivitiesDeleted(List<BinderFeed> activities);

        void onActivitiesUpdated(List<BinderFeed> activities);
    }

    interface OnFlowCommentCallback {
        void onCommentsCreated(List<BinderComment> comments);

        void onCommentsDeleted(List<BinderComment> comments);
    }

    /**
     * Gets the whole current follower list, kept plus added, not just what changed.
     */
    interface OnFlowFollowerCallback {
        void onFollowersUpdated(List<BinderFollower> followers);
    }
}
