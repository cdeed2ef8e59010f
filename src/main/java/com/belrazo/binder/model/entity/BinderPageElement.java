/*
 * Represents an annotation element on a page, addressed by item id within its object. It sends
 * GET_RESOURCE_PATH and HAS_RESOURCE requests to the SDK for named resources attached to the
 * element. It builds a cached creator from the stored id and can be turned into a signature
 * element with the same identity.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.UUID;

import util.StringUtils;

public class BinderPageElement extends EntityBase {
    private UserObject creator;
    private boolean resourceFound;

    public void fetchResourcePath(String resourceName, final Interactor.Callback<String> callback) {
        // An empty name returns at once, and the callback is never invoked in that case.
        if (StringUtils.isEmpty(resourceName)) return;

        final JsonRequest request = new JsonRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceName);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    String resourceUrl = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        JsonResponseData properties = datas.dataWithKey("properties");
                        if (properties != null) resourceUrl = properties.stringValueWithKey("resource_path");
                    }
                    // On success, a response missing properties or resource_path still completes,
                    // with a null URL.
                    if (callback != null) callback.onCompleted(resourceUrl);
                } else {
                    // On failure, the SDK's error code and description go to onError, and a null
                    // callback is ignored on both paths.
                    if (callback != null) callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });

    }

    public UserObject getCreator() {
        String creatorId = super.getProperty("creator");
        if (StringUtils.isEmpty(creatorId)) {
            creator = null;
        } else {
            if (creator == null || !StringUtils.isEqual(creator.getId(), creatorId)) {
                creator = new UserObject(mObjectId, creatorId);
            }
        }
        return creator;
    }

    public boolean hasResource(String resourceName) {
        if (StringUtils.isEmpty(resourceName)) return false;
        // Resets the shared field so that a failed or data-less response leaves the answer false.
        resourceFound = false;
        final JsonRequest request = new JsonRequest("HAS_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceName);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        resourceFound = datas.boolValueWithKey("result");
                    }
                }
            }
        });
        // Returns whatever the listener has written to resourceFound by the time sendRequest
        // returns.
        return resourceFound;
    }

    public BinderSignatureElement toSignatureElement() {
        // The new element carries only this element's id and object id.
        BinderSignatureElement element = new BinderSignatureElement();
        element.setId(getId());
        element.setObjectId(getObjectId());
        return element;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }

    public int getType() {
        // svg_tag_type is read as a long and narrowed to int.
        return (int) super.getPropertyLongValue("svg_tag_type");
    }


    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }
}
