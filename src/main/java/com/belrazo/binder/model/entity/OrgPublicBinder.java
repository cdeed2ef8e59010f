/*
 * UserBinder for an organisation's public binder, whose object id is the org id. It reads
 * ownership and follow flags. Unread state comes from the access and feed times plus the sender of
 * the last feed. markAsRead sends an UPDATE_ORG_PUBLIC_BOARD request addressed to the current
 * user.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

public class OrgPublicBinder extends UserBinder {
    @Override
    public boolean isOrgPublicBinder() {
        return true;
    }

    public OrgPublicBinder(String orgId, String binderId) {
        super(orgId, binderId);
    }

    public boolean isOwner() {
        return getPropertyBoolValue("is_board_owner");
    }

    public String getOrgId() {
        return mObjectId;
    }

    public boolean isFollowed() {
        return getPropertyBoolValue("is_follow");
    }

    public boolean hasUnreadFeeds() {
        // Unread only if a feed came after the last access and the inner binder's last feed was
        // not sent by this user. For example, accessed at 100 with a feed at 150 from someone else
        // gives true; the same feed sent by oneself gives false.
        if (getLastAccessedTime() < getLastFeedTimestamp()) {
            BinderObject binderObject = getInnerBinder();
            if (binderObject != null) {
                BinderFeed binderFeed = binderObject.getLastFeed();
                if (binderFeed != null) {
                    return !binderFeed.isSentFromMyself();
                }
            }
        }
        return false;
    }

    @Override
    public void markAsRead(final Interactor.Callback<Void> completion) {
        JsonRequest binderRequest = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        binderRequest.setRequestId(UUID.randomUUID().toString());
        // The object id is the SDK's current user id and the item id is this binder's id, unlike
        // the property reads, which use mObjectId.
        binderRequest.setObjectId(mBinderSdk.getUserId());
        binderRequest.setItemId(getId());
        binderRequest.addDataItem("accessed_time", 0L);

        mBinderSdk.sendRequest(binderRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                // Only a SUCCESS code calls onCompleted; any other code goes to onError with the
                // response's code and description. A null completion is allowed in both cases.
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (completion != null) {
                        completion.onCompleted(null);
                    }
                } else {
                    if (completion != null) {
                        completion.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Builds a new instance from the two ids of userBinder only.
     */
    public static OrgPublicBinder fromUserBinder(UserBinder userBinder) {
        return new OrgPublicBinder(userBinder.getObjectId(), userBinder.getId());
    }

}
