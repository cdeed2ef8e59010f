/*
 * Models a signature document as a view over stored properties, and builds page, signee, creator
 * and resource objects that carry only an id and this file's object id. Page and signee lists are
 * fetched by sending a RETRIEVE_LIST request through the sdk and filling a list from the response
 * listener. getFirstPage, getPageCount, getCurrentSignee and getOrderedSigneesToSign all build on
 * those fetches, so each call issues new requests. Parceling keeps just the id and object id,
 * written and read in the same order, and setSignStatus only logs its outcome.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class SignatureFile extends BinderFile implements Parcelable {
    private static final String logTag = SignatureFile.class.getSimpleName();
    /**
     * Reused by getCreator for as long as the creator id stays the same.
     */
    private BinderMember cachedCreator;
    public static final Creator<SignatureFile> CREATOR = new Creator<SignatureFile>() {
        // Reads the id and then the object id, mirroring writeToParcel; changing one order without
        // the other would swap the two values.
        public SignatureFile createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();
            SignatureFile file = new SignatureFile();
            file.setId(id);
            file.setObjectId(objectId);
            return file;
        }

        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };

    public SignatureFile() {
    }

    public BinderResource getConvertedPdf() {
        String pdfId = this.getProperty("converted_pdf_resource");
        // A missing resource id and an empty one both give null.
        if (pdfId != null && !pdfId.equals("")) {
            BinderResource pdf = new BinderResource();
            pdf.setId(pdfId);
            pdf.setObjectId(this.mObjectId);
            return pdf;
        } else {
            return null;
        }
    }

    public BinderSignee getCurrentSignee() {
        BinderSignee currSignee = null;

        BinderSignee signee;
        Iterator signees;
        // Without sign-by-order, the user's own unsubmitted entry comes first. Otherwise, and as a
        // fallback, the first unsubmitted signee in order is current. Null means every signee has
        // submitted or there are none.
        if (!this.isOrderSign()) {
            signee = this.mySignee();
            if (signee != null && !signee.isSubmitted()) {
                return signee;
            }

            signees = this.getOrderedSignees().iterator();

            while (signees.hasNext()) {
                signee = (BinderSignee) signees.next();
                if (!signee.isSubmitted()) {
                    currSignee = signee;
                    break;
                }
            }
        } else {
            signees = this.getOrderedSignees().iterator();

            while (signees.hasNext()) {
                signee = (BinderSignee) signees.next();
                if (!signee.isSubmitted()) {
                    currSignee = signee;
                    break;
                }
            }
        }

        return currSignee;
    }

    @Override
    public BinderPage getFirstPage() {
        List<BinderPage> pages = this.getPages();
        // Each call fetches the page list anew, and an empty list gives null.
        return pages.size() > 0 ? pages.get(0) : null;
    }

    public List<BinderSignee> getOrderedSignees() {
        final List<BinderSignee> signees = new ArrayList();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(this.mId);
        req.setObjectId(this.mObjectId);
        req.addDataItem("property", "signee");
        // The list is filled only inside the listener, so it holds entries on return only if
        // sendRequest delivers the response before returning. A failed response leaves the list
        // empty.
        this.mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> datas = jsonResponse.getDatas().datasWithKey("signee");
                    Iterator iterator = datas.iterator();

                    while (iterator.hasNext()) {
                        JsonResponseData data = (JsonResponseData) iterator.next();
                        // Null entries in the response are skipped.
                        if (data != null) {
                            String id = data.stringValueWithKey("id");
                            BinderSignee signee = new BinderSignee();
                            signee.setId(id);
                            signee.setObjectId(SignatureFile.this.mObjectId);
                            signees.add(signee);
                        }
                    }
                }

            }
        });
        return signees;
    }

    public List<BinderSignee> getOrderedSigneesToSign() {
        List<BinderSignee> signees = new ArrayList();
        Iterator iterator = this.getOrderedSignees().iterator();

        while (iterator.hasNext()) {
            BinderSignee signee = (BinderSignee) iterator.next();
            // Keeps only signees with at least one element, in their original order.
            if (signee.getElementCount() > 0) {
                signees.add(signee);
            }
        }

        return signees;
    }

    @Override
    public List<BinderPage> getPages() {
        String requestId = UUID.randomUUID().toString();
        final List<BinderPage> pages = new ArrayList();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(this.mId);
        req.setObjectId(this.mObjectId);
        req.addDataItem("property", "pages");
        // Follows the same pattern as getOrderedSignees, but for the pages property.
        this.mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> datas = jsonResponse.getDatas().datasWithKey("pages");
                    Iterator iterator = datas.iterator();

                    while (iterator.hasNext()) {
                        JsonResponseData data = (JsonResponseData) iterator.next();
                        if (data != null) {
                            String id = data.stringValueWithKey("id");
                            BinderPage page = new BinderPage();
                            page.setId(id);
                            page.setObjectId(SignatureFile.this.mObjectId);
                            pages.add(page);
                        }
                    }
                }

            }
        });
        return pages;
    }

    public BinderSignee mySignee() {
        BinderSignee signee = null;
        String signeeId = super.getProperty("my_signee");
        // An empty or missing my_signee id means the current user is not a signee, so the result
        // is null.
        if (!StringUtils.isEmpty(signeeId)) {
            signee = new BinderSignee();
            signee.setId(signeeId);
            signee.setObjectId(this.mObjectId);
        }

        return signee;
    }

    public void setSignStatus(boolean isSigning) {
        JsonRequest req = new JsonRequest("SIGNATURE_SET_SIGNING");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(this.mId);
        req.setObjectId(this.mObjectId);
        req.addDataItem("is_signing", isSigning);
        // Nothing is returned to the caller; the outcome is only logged, with the error code and
        // description on failure.
        this.mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    Log.i(SignatureFile.logTag, "setSignStatus: completed");
                } else {
                    Log.e(SignatureFile.logTag, "setSignStatus: errorCode={}, errorMsg={}", jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }

            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getId());
        dest.writeString(this.getObjectId());
    }

    @Override
    public BinderMember getCreator() {
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // Reuses the cached member while the creator id is unchanged, and clears the cache
            // when the id is empty.
            if (this.cachedCreator == null || !StringUtils.equals(this.cachedCreator.getId(), creatorId)) {
                this.cachedCreator = new BinderMember();
                this.cachedCreator.setId(creatorId);
                this.cachedCreator.setObjectId(this.mObjectId);
            }
        } else {
            this.cachedCreator = null;
        }

        return this.cachedCreator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public String getName() {
        return super.getProperty("name");
    }

    public String getOrderNumber() {
        return super.getProperty("order_number");
    }

    @Override
    public int getPageCount() {
        // Counts the pages by fetching the whole page list on every call.
        return this.getPages().size();
    }

    public int getSignStatus() {
        return super.getPropertyIntValue("status");
    }

    @Override
    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isOrderSign() {
        return super.getPropertyBoolValue("sign_by_order");
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    public boolean isSigning() {
        return super.getPropertyBoolValue("is_signing");
    }
}
