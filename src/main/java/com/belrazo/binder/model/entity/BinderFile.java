/*
 * Wraps a file entity in a binder and derives creator, parent folder, original resource and first
 * page wrappers from stored ids, caching each until its id changes. Name and extension fall back
 * through these wrappers. The extension comes from the original resource's name, then from
 * getName, which in turn falls back to the first page's name. Page lists are fetched with a
 * RETRIEVE_LIST request through the SDK. Conversion progress combines a locally set status and
 * upload fraction, read by getTotalProgress, with server statuses read from properties.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import fileutil.FileUtils;

import util.StringUtils;

public class BinderFile extends EntityBase {
    private BinderResource originalResource;
    private UserObject creatorObject;
    private BinderFolder parentFolder;
    private BinderPage firstPage;

    /**
     * Set by callers through setConvertStatus, independent of the server status read by
     * getServerConvertStatus.
     */
    private int convertStatus = 0;
    /**
     * Fraction used only when convertStatus is 10; getTotalProgress scales it by 100.
     */
    private float fileUploadProgress;

    public UserObject getCreator() {
        String creatorId = super.getProperty("creator");
        if(StringUtils.isEmpty(creatorId)) {
            creatorObject = null;
        } else {
            // Unlike the other wrappers, UserObject takes the object id and id in its constructor.
            if(creatorObject == null || !StringUtils.isEqual(creatorObject.getId(), creatorId)) {
                creatorObject = new UserObject(mObjectId, creatorId);
            }
        }
        return creatorObject;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getCustomInfo() {
        return super.getProperty("custom_info");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public int getPageCount() {
        return (int)super.getPropertyLongValue("page_count");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public BinderFolder getParent() {
        String parentId = super.getProperty("parent");
        if(StringUtils.isEmpty(parentId)) {
            parentFolder = null;
        } else {
            if(parentFolder == null || !StringUtils.isEqual(parentFolder.getId(), parentId)) {
                parentFolder = new BinderFolder();
                parentFolder.setId(parentId);
                parentFolder.setObjectId(mObjectId);
            }
        }
        return parentFolder;
    }

    public BinderResource getOriginalResource() {
        String resourceId = super.getProperty("original_resource");
        if(StringUtils.isEmpty(resourceId)) {
            originalResource = null;
        } else {
            if(originalResource == null || !StringUtils.isEqual(originalResource.getId(), resourceId)) {
                originalResource = new BinderResource();
                originalResource.setId(resourceId);
                originalResource.setObjectId(mObjectId);
            }
        }

        return originalResource;
    }

    public BinderPage getFirstPage() {
        String pageId = super.getProperty("first_page");
        if(StringUtils.isEmpty(pageId)) {
            firstPage = null;
        } else {
            if(firstPage == null || !StringUtils.isEqual(pageId, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(pageId);
                firstPage.setObjectId(mObjectId);
            }
        }

        return firstPage;
    }

    public String getExtension() {
        String extension = null;
        BinderResource resource = getOriginalResource();
        if(resource != null) {
            String fileName = resource.getName();
            extension = FileUtils.getFileExtension(fileName);
        }

        // A missing resource, or an empty extension from it, falls back to getName(), which may
        // itself come from the first page.
        if(StringUtils.isEmpty(extension)) {
            String name = getName();
            extension = FileUtils.getFileExtension(name);
        }

        return extension;
    }

    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();

        // A fresh random token identifies this request to the SDK; the request targets this file
        // by item id within its object.
        String token = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(token);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "pages");
        // The same list is returned at once and filled by the listener only on a success response;
        // null entries in the response are skipped, and each page is bound to this file's object
        // id.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String token) {
                if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    List<JsonResponseData> pageDatas = datas.datasWithKey("pages");
                    for(JsonResponseData data : pageDatas) {
                        if(data == null) {
                            continue;
                        }
                        String pageId = data.stringValueWithKey("id");
                        BinderPage page = new BinderPage();
                        page.setId(pageId);
                        page.setObjectId(mObjectId);
                        pages.add(page);
                    }
                }
            }
        });

        return pages;
    }

    public String getName() {
        String name = super.getProperty("name");
        // An empty stored name falls back to the first page's name; with no first page the stored
        // value is returned as is.
        if(StringUtils.isEmpty(name)) {
            BinderPage firstPage = getFirstPage();
            if(firstPage != null) {
                name = firstPage.getName();
            }
        }
        return name;
    }

    public int getServerConvertStatus() {
        return super.getPropertyIntValue("file_covert_status");
    }

    public int getTotalPages() {
        return super.getPropertyIntValue("total_page_count");
    }

    public int getTotalConvertedPages() {
        return super.getPropertyIntValue("converted_page_count");
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public void setFileUploadProgress(float progress) {
        fileUploadProgress = progress;
    }

    public float getTotalProgress() {
        // Example: convertStatus 10 with progress 0.42 gives 42, status 30 gives 100, and any
        // other status gives 0.
        switch(convertStatus) {
            // uploading
            case 10:
                return fileUploadProgress * 100;
            // finished
            case 30:
                return 100;
        }
        return 0;
    }

    public boolean isResourceConverting() {
        int status = getServerConvertStatus();
        // Server status 20 or 10 counts as converting; 80 is checked separately by
        // isResourceInvalidPassword.
        return status == 20 || status == 10;
    }

    public boolean isResourceInvalidPassword() {
        int status = getServerConvertStatus();
        return status == 80;
    }

    public boolean isInFolder(BinderFolder folder) {
        EntityBase parent = getParent();
        // The identity check covers the null case, so a file with no parent counts as being in a
        // null folder; otherwise the parent's equals decides.
        boolean isInFolder = parent == folder || (parent != null && parent.equals(folder));
        return isInFolder;
    }

    public boolean isServerFile(){
        return super.getPropertyBoolValue("is_server_file");
    }

    /**
     * Builds a SignatureFile wrapper that shares this file's id and object id; no properties are
     * copied.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setId(getId());
        signatureFile.setObjectId(getObjectId());

        return signatureFile;
    }
}
