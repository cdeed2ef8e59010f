/*
 * Follows one flow by running one list subscription per property of the flow item and sending each
 * change to the callback for that property. init starts the "references", "comments" and
 * "followers" subscriptions at once, and subscribeActivities adds "activities" on request. All
 * subscriptions sit in one list, which cleanup stops and empties. Items handed out are built from
 * ids alone, with the flow's binder id as object id.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFollower;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.isdk.MxBinderSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * BinderFlowInteractor over MxBinderSdk: subscriptions to the flow item's "references",
 * "comments", "followers" and, once asked, "activities" lists. Any change of the binder updates the
 * flow; a flow gone from the binder is deleted.
 */
public class BinderFlowInteractorImpl implements BinderFlowInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderFlow flow;
    private OnBinderFlowCallback flowCallback;
    private OnFlowActivityCallback activityCallback;
    private OnFlowCommentCallback commentCallback;
    private OnFlowFollowerCallback followerCallback;
    /**
     * Every subscription started by this instance, so cleanup can stop them all; each
     * subscribeActivities call adds another.
     */
    private final List<ListSubscription> subscriptions = new ArrayList<>();

    @Override
    public void init(BinderFlow flow, OnBinderFlowCallback flowCallback, OnFlowActivityCallback activityCallback,
                     OnFlowCommentCallback commentCallback, OnFlowFollowerCallback followerCallback) {
        this.flow = flow;
        this.flowCallback = flowCallback;
        this.activityCallback = activityCallback;
        this.commentCallback = commentCallback;
        this.followerCallback = followerCallback;
        // These pass no callback, so the full lists they receive go nowhere; only their changes
        // are reported.
        subscribe("references", null);
        subscribe("comments", null);
        subscribe("followers", null);
    }

    @Override
    public void subscribeActivities(Callback<List<BinderFeed>> callback) {
        subscribe("activities", callback);
    }

    private void subscribe(final String property, final Callback<List<BinderFeed>> callback) {
        // Each subscription follows one list property of the flow's item (flow.getId()) in the
        // flow's binder object.
        ListSubscription subscription = new ListSubscription(sdk, flow.getObjectId(), flow.getId(), property) {
            @Override
            void onList(List<String> ids) {
                if (callback != null) {
                    // Only subscribeActivities passes a callback, so the list is always built as
                    // BinderFeed items.
                    callback.onCompleted(items(ids, BinderFeed.class));
                }
            }

            @Override
            void onChanged(List<String> added, List<String> removed, List<String> kept) {
                changed(property, added, removed, kept);
            }

            @Override
            void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
        subscriptions.add(subscription);
        subscription.start();
    }

    /**
     * Dispatches by property name, and an unknown property does nothing. Each branch returns early
     * when its callback is null.
     */
    private void changed(String property, List<String> added, List<String> removed, List<String> kept) {
        switch (property) {
            case "references":
                if (flowCallback == null) {
                    return;
                }
                // The flow counts as deleted when the SDK no longer has an id for its item or the
                // flow itself reports deletion. In that case nothing else is reported for this
                // change.
                if (sdk.getPropertyStringValue(flow.getObjectId(), flow.getId(), "id") == null || flow.isDeleted()) {
                    flowCallback.onBinderFlowDeleted();
                    return;
                }
                if (!added.isEmpty()) {
                    flowCallback.onFlowAttachmentsCreated(items(added, FlowReference.class));
                }
                if (!removed.isEmpty()) {
                    flowCallback.onFlowAttachmentsDeleted(items(removed, FlowReference.class));
                }
                if (!kept.isEmpty()) {
                    flowCallback.onFlowAttachmentsUpdated(items(kept, FlowReference.class));
                }
                // Called on every references change that passes the deletion check, even when all
                // three id lists are empty.
                flowCallback.onBinderFlowUpdated();
                if (flow.hasTodoFlag()) {
                    flowCallback.onFlowTodoUpdated();
                }
                break;
            case "activities":
                if (activityCallback == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    activityCallback.onActivitiesCreated(items(added, BinderFeed.class));
                }
                if (!removed.isEmpty()) {
                    activityCallback.onActivitiesDeleted(items(removed, BinderFeed.class));
                }
                if (!kept.isEmpty()) {
                    activityCallback.onActivitiesUpdated(items(kept, BinderFeed.class));
                }
                break;
            case "comments":
                if (commentCallback == null) {
                    return;
                }
                // Comments report only added and removed ids; kept ids are ignored.
                if (!added.isEmpty()) {
                    commentCallback.onCommentsCreated(items(added, BinderComment.class));
                }
                if (!removed.isEmpty()) {
                    commentCallback.onCommentsDeleted(items(removed, BinderComment.class));
                }
                break;
            case "followers":
                // Changes with only kept ids do not notify. Example: kept [a, b], added [c] and
                // removed [d] give onFollowersUpdated with followers a, b and c.
                if (followerCallback != null && (!added.isEmpty() || !removed.isEmpty())) {
                    followerCallback.onFollowersUpdated(items(union(kept, added), BinderFollower.class));
                }
                break;
            default:
                break;
        }
    }

    private static List<String> union(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * Builds one item per id with reflection, so each type passed in must have an accessible
     * no-argument constructor; otherwise an IllegalStateException is thrown. The items get the
     * flow's binder id, not the flow id.
     */
    private <T extends EntityBase> List<T> items(List<String> ids, Class<T> type) {
        List<T> items = new ArrayList<>();
        for (String id : ids) {
            try {
                T item = type.newInstance();
                item.setId(id);
                item.setObjectId(flow.getObjectId());
                items.add(item);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return items;
    }

    @Override
    public void cleanup() {
        // The flow stays stored, but with the callbacks cleared, init must run again to restart
        // following.
        for (ListSubscription subscription : subscriptions) {
            subscription.stop();
        }
        subscriptions.clear();
        flowCallback = null;
        activityCallback = null;
        commentCallback = null;
        followerCallback = null;
    }
}
