/*
 * Copies files between binders with a single COPY_ITEMS request, and follows the files of one
 * folder through a subscription to the binder's "files" list. init must run first: copyFiles and
 * subscribeSubFiles both read the binder it stores, and the subscription reports changes to the
 * callbacks it stores. Files handed out are built from ids alone, with the binder id as object id.
 * Only one folder is followed at a time, because a new subscribeSubFiles or cleanup stops the one
 * before.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

/**
 * BinderFileFolderInteractor over MxBinderSdk: a binder keeps all its files in its "files" list,
 * each file names its folder in "parent"; COPY_ITEMS copies files with their pages.
 */
public class BinderFileFolderInteractorImpl implements BinderFileFolderInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Set by init. copyFiles dereferences it to pick the target binder, and subscribeSubFiles uses
     * it to name the object it follows, so calling either before init throws a
     * NullPointerException.
     */
    private BinderObject binder;
    private OnFolderCallback folderCallback;
    private OnFileCallback fileCallback;
    private CustomChatContentListener customChatContentListener;
    /**
     * The one running subscription for subscribeSubFiles; null before the first call and after
     * cleanup.
     */
    private ListSubscription fileSubscription;

    @Override
    public void init(BinderObject binder, OnFolderCallback folderCallback, OnFileCallback fileCallback) {
        this.binder = binder;
        this.folderCallback = folderCallback;
        this.fileCallback = fileCallback;
    }

    @Override
    public void setCustomChatContentListener(CustomChatContentListener listener) {
        customChatContentListener = listener;
    }

    @Override
    public void copyFiles(List<BinderFile> files, UserBinder otherBinder, BinderFolder folder,
                          boolean suppressFeed, boolean keepCreator, String newName,
                          final Callback<List<BinderFile>> callback) {
        // No files means no request: the callback completes at once with a new empty list.
        if (files == null || files.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(new ArrayList<BinderFile>());
            }
            return;
        }
        // The first file's binder is taken as the source of every file in the list. Example: with
        // this binder "B1", files from "B1" are sent to otherBinder's binder id, while files from
        // "B2" are sent to "B1" and otherBinder is not read.
        String fromId = files.get(0).getObjectId();
        final String toId = StringUtils.isEqual(fromId, binder.getObjectId()) ? otherBinder.getBinderId() : binder.getObjectId();
        List<String> ids = new ArrayList<>();
        for (BinderFile file : files) {
            ids.add(file.getId());
        }
        JsonRequest request = Requests.newRequest("COPY_ITEMS", toId, "");
        request.addDataItem("from_object_id", fromId);
        request.addDataItem("ids", ids);
        request.addDataItem("list", "files");
        request.addDataItem("suppress_feed", suppressFeed);
        request.addDataItem("keep_creator", keepCreator);
        Map<String, Object> properties = new HashMap<>();
        // An empty parent places the copies at the top level of the target binder.
        properties.put("parent", folder != null ? folder.getId() : "");
        // A new name is sent only for a single file; with two or more files newName is ignored.
        if (newName != null && files.size() == 1) {
            properties.put("name", newName);
        }
        request.addDataItem("properties", properties);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Responses that are not yet done are skipped; only the final one reaches the
                // callback.
                if (!response.isRequestDone()) {
                    return;
                }
                if (!response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                    return;
                }
                List<BinderFile> copies = new ArrayList<>();
                // Each entry under "items" in the response gives the id of one copy, which becomes
                // a file in the target binder.
                for (JsonResponseData data : response.getDatas().datasWithKey("items")) {
                    copies.add(file(toId, data.stringValueWithKey("id")));
                }
                if (callback != null) {
                    callback.onCompleted(copies);
                }
            }
        });
    }

    @Override
    public void subscribeSubFiles(final BinderFolder folder, final Callback<List<BinderFile>> callback) {
        // Stopping the earlier subscription keeps changes of a previously followed folder from
        // reaching fileCallback.
        if (fileSubscription != null) {
            fileSubscription.stop();
        }
        // The binder id is read once here, so files reported by this subscription keep it even if
        // init later stores another binder.
        final String binderId = binder.getObjectId();
        fileSubscription = new ListSubscription(sdk, binderId, "", "files") {
            @Override
            void onList(List<String> ids) {
                if (callback != null) {
                    callback.onCompleted(inFolder(ids));
                }
            }

            @Override
            void onChanged(List<String> added, List<String> removed, List<String> kept) {
                // Without fileCallback, changes are dropped and folderCallback is not called
                // either.
                if (fileCallback == null) {
                    return;
                }
                List<BinderFile> created = inFolder(added);
                if (!created.isEmpty()) {
                    fileCallback.onFilesCreated(created);
                }
                // Removed ids are reported whatever folder they were in, unlike added and kept
                // ids, which pass through inFolder.
                if (!removed.isEmpty()) {
                    List<BinderFile> deleted = new ArrayList<>();
                    for (String id : removed) {
                        deleted.add(file(binderId, id));
                    }
                    fileCallback.onFilesDeleted(deleted);
                }
                List<BinderFile> updated = inFolder(kept);
                if (!updated.isEmpty()) {
                    fileCallback.onFilesUpdated(updated);
                }
                // The followed folder is reported as updated after every change of the list, even
                // when none of its files were among the ids.
                if (folderCallback != null && folder != null) {
                    List<BinderFolder> folders = new ArrayList<>();
                    folders.add(folder);
                    folderCallback.onFoldersUpdated(folders);
                }
            }

            @Override
            void onError(int errorCode, String message) {
                // Errors reach only the callback given to this call; fileCallback hears nothing of
                // them.
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            // Keeps, in list order, the ids whose file, built with this binder id, is accepted by
            // isInFolder for the followed folder.
            private List<BinderFile> inFolder(List<String> ids) {
                List<BinderFile> files = new ArrayList<>();
                for (String id : ids) {
                    BinderFile file = file(binderId, id);
                    if (file.isInFolder(folder)) {
                        files.add(file);
                    }
                }
                return files;
            }
        };
        fileSubscription.start();
    }

    /**
     * A file with only its id and binder id set; both copyFiles and the subscription build their
     * results this way.
     */
    private static BinderFile file(String binderId, String id) {
        BinderFile file = new BinderFile();
        file.setId(id);
        file.setObjectId(binderId);
        return file;
    }

    @Override
    public void cleanup() {
        // The binder stays stored, but the callbacks are gone until init runs again.
        if (fileSubscription != null) {
            fileSubscription.stop();
            fileSubscription = null;
        }
        folderCallback = null;
        fileCallback = null;
        customChatContentListener = null;
    }
}
