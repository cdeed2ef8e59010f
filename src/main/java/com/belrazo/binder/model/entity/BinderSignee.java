/*
 * Represents one signee of a signature file, with counters, flags and timestamps read from
 * properties. getStatus picks an int code by combining this signee's submitted state with the
 * current signature file's status, its signing order and its current signee. Element lists are
 * requested with RETRIEVE_LIST and filled inside the response callback. The actor is cached in the
 * same way as the other lazily built references.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class BinderSignee extends EntityBase {

    /**
     * Cache used by getActor. It is replaced when the "actor" id changes and set to null when that
     * id is empty.
     */
    public UserObject mActor;

    public int getElementCount() {
        return getPropertyIntValue("elements_count");
    }

    public int getSubmittedElementCount() {
        return getPropertyIntValue("submitted_elements_count");
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public boolean isSubmitted() {
        return getPropertyBoolValue("is_submitted");
    }

    /**
     * Creates a new SignatureFile on every call without caching it, so each getStatus call works
     * on a fresh instance.
     */
    public SignatureFile getSignFile() {
        String fileId = getProperty("current_signature");
        if (!TextUtils.isEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    /**
     * Checks run in this order: 0 when there is no current signature or this signee is not in the
     * file's ordered signee list; 3 or 4 when this signee has submitted; 5 when the file's sign
     * status is 40; 2 when the file is not order-signed or this signee is the current one; 1
     * otherwise. Because submission is checked before the file status, a submitted signee gets 3
     * or 4 even when the file status is 40. Example: an unsubmitted signee in ordered signing,
     * where another signee is current, gets 1.
     */
    public int getStatus() {
        SignatureFile signFile = getSignFile();
        if (signFile == null || !signFile.getOrderedSigneesToSign().contains(this)) {
            return 0;
        }
        if (isSubmitted()) {
            // A submitted signee with zero submitted elements gets 3, and one with at least one
            // submitted element gets 4.
            if (getSubmittedElementCount() == 0) {
                return 3;
            }
            return 4;
        }
        int fileSignStatues = signFile.getSignStatus();
        if (fileSignStatues == 40) {
            return 5;
        }
        if (!signFile.isOrderSign()) {
            return 2;
        }
        BinderSignee currentSignee = signFile.getCurrentSignee();
        if (currentSignee.equals(this)) {
            return 2;
        }
        return 1;
    }

    /**
     * Sends a RETRIEVE_LIST request with this signee's id as the item. The returned list is filled
     * only inside the callback, and only on SUCCESS, so a failed response leaves it empty. Each
     * element gets this signee's mObjectId.
     */
    public List<BinderSignatureElement> getSubmittedElements() {
        final List<BinderSignatureElement> submittedElementList = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "submitted_elements");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String inputToken) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> submittedElements = response.getDatas().datasWithKey("submitted_elements");
                    if (submittedElements != null) {
                        for (JsonResponseData submittedElement : submittedElements) {
                            String submittedElementId = submittedElement.stringValueWithKey("id");
                            BinderSignatureElement submittedElementObj = new BinderSignatureElement();
                            submittedElementObj.setId(submittedElementId);
                            submittedElementObj.setObjectId(mObjectId);
                            submittedElementList.add(submittedElementObj);
                        }
                    }
                }
            }
        });
        return submittedElementList;
    }

    /**
     * Same flow as getSubmittedElements, but it lists the "elements" property.
     */
    public List<BinderSignatureElement> getElements() {

        final List<BinderSignatureElement> elementList = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "elements");

        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String inputToken) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> elements = response.getDatas().datasWithKey("elements");
                    if (elements != null) {
                        for (JsonResponseData element : elements) {
                            String elementId = element.stringValueWithKey("id");
                            BinderSignatureElement elementObj = new BinderSignatureElement();
                            elementObj.setId(elementId);
                            elementObj.setObjectId(mObjectId);
                            elementList.add(elementObj);
                        }
                    }
                }
            }
        });
        return elementList;
    }

    public UserObject getActor() {
        String actor = getProperty("actor");
        if (!StringUtils.isEmpty(actor)) {
            if (mActor == null || !StringUtils.equals(mActor.getId(), actor)) {
                mActor = new UserObject(mObjectId, actor);
            }
        } else {
            mActor = null;
        }

        return mActor;
    }

    public String getDeclineReason() {
        return getProperty("msg");
    }

    /**
     * True in exactly the case where getStatus reaches code 4. A submission with no submitted
     * elements does not count as completed.
     */
    public boolean isCompleted() {
        return isSubmitted() && getSubmittedElementCount() > 0;
    }

    public boolean isAnonymousSignee() {
        return getPropertyBoolValue("is_anonymous");
    }
}
