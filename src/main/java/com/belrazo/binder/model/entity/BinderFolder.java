/*
 * Wraps a folder entity and lists its sub-folders and files through RETRIEVE_LIST requests sent
 * via the SDK. Each list is kept in a field and returned at once. The response listener appends
 * wrappers for ids not already present, using the private find helpers to avoid duplicates. The
 * parent folder, times, name and type come from stored properties, and the sign folder is
 * recognised by its fixed id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class BinderFolder extends EntityBase {
    // Sign folder-related
    public static final String SIGN_FOLDER_ID = "sign_folder";
    /**
     * Cached across calls and only ever appended to; created lazily by getSubFolders and
     * getSubFiles, and the find helpers rely on them for lookups.
     */
    private List<BinderFolder> subFolders;
    private List<BinderFile> subFiles;

    public BinderFolder getParent() {
        String parentId = super.getProperty("parent");
        BinderFolder parentFolder;
        if(StringUtils.isEmpty(parentId)) {
            parentFolder = null;
        } else {
            // No caching here: each call returns a new parent wrapper, or null when no parent id
            // is stored.
            parentFolder = new BinderFolder();
            parentFolder.setId(parentId);
            parentFolder.setObjectId(mObjectId);
        }
        return parentFolder;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Linear scan by id; null entries are skipped, and a null or empty list gives null.
     */
    private BinderFolder findSubFolder(String folderId) {
        if(subFolders != null && !subFolders.isEmpty()) {
            for(BinderFolder folder : subFolders) {
                if(folder != null && StringUtils.isEqual(folder.getId(), folderId)) {
                    return folder;
                }
            }
        }

        return null;
    }

    private BinderFile findSubFile(String fileId) {
        if(subFiles != null && !subFiles.isEmpty()) {
            for(BinderFile file : subFiles) {
                if(file != null && StringUtils.isEqual(file.getId(), fileId)) {
                    return file;
                }
            }
        }

        return null;
    }

    public List<BinderFolder> getSubFolders() {
        if(subFolders == null) {
            subFolders = new ArrayList<>();
        }

        // Unlike BinderFile.getPages, this request sets only the object id, not an item id.
        String token = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(token);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "folders");
        // The listener adds to the same list that is returned, so callers see new folders only
        // once a success response has been handled; non-success responses leave the list
        // unchanged.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String token) {
                if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    List<JsonResponseData> folderDatas = datas.datasWithKey("folders");
                    for(JsonResponseData folderData : folderDatas) {
                        String folderId = folderData.stringValueWithKey("id");
                        // Existing wrappers are kept, so a folder seen in an earlier response is
                        // not added twice; for example, two calls that both return ids a and b
                        // leave two entries.
                        BinderFolder folder = findSubFolder(folderId);
                        if(folder == null) {
                            folder = new BinderFolder();
                            folder.setObjectId(mObjectId);
                            folder.setId(folderId);
                            subFolders.add(folder);
                        }
                    }
                }
            }
        });

        return subFolders;
    }

    public List<BinderFile> getSubFiles() {
        if(subFiles == null) {
            subFiles = new ArrayList<>();
        }

        String token = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(token);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "files");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String token) {
                if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    List<JsonResponseData> fileDatas = datas.datasWithKey("files");
                    for(JsonResponseData fileData : fileDatas) {
                        String fileId = fileData.stringValueWithKey("id");
                        // Same deduplication as for folders: known file ids keep their existing
                        // BinderFile, and new ids are appended bound to this folder's object id.
                        BinderFile file = findSubFile(fileId);
                        if(file == null) {
                            file = new BinderFile();
                            file.setObjectId(mObjectId);
                            file.setId(fileId);
                            subFiles.add(file);
                        }
                    }
                }
            }
        });

        return subFiles;
    }

    public int getType() {
        return super.getPropertyIntValue("folder_type");
    }

    public boolean isSignFolder() {
        // Compares this folder's own id with SIGN_FOLDER_ID; the folder_type value from getType is
        // not consulted.
        return SIGN_FOLDER_ID.equals(mId);
    }
}
