/*
 * Chat message backed by a comment item. Creation time and text are read through EntityBase
 * getters. The sender comes from a GET_COMMENT_ROSTER request, whose response sets the sender
 * field to a SessionRoster for the returned roster id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.Participant;

import java.util.UUID;

import util.StringUtils;

public class MxChatMessage extends EntityBase implements ChatMessage {
    /**
     * Holds the sender from the latest response; it is replaced only when the roster id changes
     * and cleared when a request fails.
     */
    private Participant sender;

    public MxChatMessage(MxBinderSdk binderSdk, String objectId, String messageId) {
        super(binderSdk, objectId, messageId);
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public String getMessage() {
        // Returns "" rather than the null that getProperty would give when there is no SDK.
        if (mBinderSdk == null) {
            return "";
        }
        return super.getProperty("text");
    }

    @Override
    public Participant getSender() {
        JsonRequest jsonRequest = new JsonRequest("GET_COMMENT_ROSTER");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("comment_id", mId);

        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isRequestSuccess()) {
                    JsonResponseData jsonResponseData = jsonResponse.getDatas();
                    String rosterId = jsonResponseData.stringValueWithKey("roster_id");
                    // The cast to SessionRoster holds because this callback is the only place that
                    // assigns a non-null sender.
                    if (sender == null || !StringUtils.isEqual(((SessionRoster) sender).getId(), rosterId)) {
                        sender = new SessionRoster(mBinderSdk, mObjectId, rosterId);
                    }
                } else {
                    sender = null;
                }

            }
        });
        // Returns whatever sender holds now; if the listener runs later, the first call can return
        // null and a later call the resolved roster.
        return sender;
    }
}
