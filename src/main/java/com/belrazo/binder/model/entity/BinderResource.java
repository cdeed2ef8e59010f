/*
 * Models a binder resource whose values are read by key from the properties held by EntityBase.
 * Related objects, the creator and the linked file, are built from id properties and cached until
 * that id changes. They are dropped when the id is empty. The two download methods share one
 * downloadToken, so only one property download runs at a time. The token is set before the
 * asynchronous request and cleared once a response reports the request is done. The display name
 * prefers the linked file's name over the resource's own "name" property.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

import util.StringUtils;

public class BinderResource extends EntityBase {
    /**
     * Non-empty while a download is pending. Both download methods check it first, so a call to
     * either one made before the pending request is done does nothing, and the listener passed to
     * that call is never used.
     */
    private String downloadToken;
    private BinderFile file;
    private UserObject creator;

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public long getContentLength() {
        return getPropertyLongValue("content_length");
    }

    public String getContentType() {
        return getProperty("content_type");
    }

    public void download(final EntityBase.OnDownloadListener listener) {
        if (StringUtils.isEmpty(downloadToken)) {
            downloadToken = UUID.randomUUID().toString();
            // A fresh random token is created for each download and passed as the request token.
            // The adapter is given the same property key that is requested.
            getPropertyValueAsync("content_path", downloadToken,
                    new DownloadAdapter("content_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String inputToken) {
                            // The adapter's own handling runs first. The guard is cleared only
                            // when the response reports the request done, so responses that arrive
                            // before that keep later calls blocked.
                            super.onResponse(response, inputToken);
                            if (response.isRequestDone()) {
                                downloadToken = null;
                            }
                        }
                    });
        }
    }

    /**
     * Works like download but fetches "resource_with_annotation_path", which getWithAnnotationPath
     * also reads. Because it shares downloadToken, it is blocked while a plain download is
     * pending, and the reverse is also true.
     */
    public void downloadWithAnnotation(final EntityBase.OnDownloadListener listener) {
        if (StringUtils.isEmpty(downloadToken)) {
            downloadToken = UUID.randomUUID().toString();
            getPropertyValueAsync("resource_with_annotation_path", downloadToken,
                    new DownloadAdapter("resource_with_annotation_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String inputToken) {
                            super.onResponse(response, inputToken);
                            if (response.isRequestDone()) {
                                downloadToken = null;
                            }
                        }
                    });
        }
    }

    /**
     * The creator id comes from the "creator" property. The cached UserObject is reused while
     * that id stays the same, replaced when it changes, and dropped when the id is empty.
     */
    public UserObject getCreator() {
        String creatorId = getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creator == null || !StringUtils.equals(creator.getId(), creatorId)) {
                // Built from this resource's mObjectId and the creator id, so the user belongs to
                // the same object scope.
                creator = new UserObject(mObjectId, creatorId);
            }

        } else {
            creator = null;
        }
        return creator;
    }

    public int getType() {
        return getPropertyIntValue("type");
    }

    public String getPath() {
        return getProperty("content_path");
    }

    public String getUrl() {
        return getProperty("url");
    }

    public String getOriginalName() {
        return getProperty("name");
    }

    /**
     * Once "resource_file" is set, the linked file's name wins, so the result can differ from
     * getOriginalName.
     */
    public String getName() {

        if (getFile() != null) {
            return getFile().getName();
        }
        return getProperty("name");
    }

    /**
     * The original name's extension is added only when the current name has no extension.
     * Otherwise the name is returned unchanged.
     */
    public String getNameWithExt() {
        String name = getName();
        // For example, a name of "report" with an original name of "report.pdf" gives
        // "report.pdf". A name of "a.txt" is kept as it is. If the original name has no extension
        // either, "report" stays "report".
        if (StringUtils.isEmpty(FilenameUtils.getExtension(name))) {
            String ext = FilenameUtils.getExtension(getOriginalName());
            if (StringUtils.isNotEmpty(ext)) {
                name = String.format("%s.%s", name, ext);
            }
        }
        return name;
    }

    /**
     * Follows the same caching rule as getCreator: a new BinderFile is made only when the
     * "resource_file" id differs from the cached one, and the cache is cleared when the id is
     * empty.
     */
    public BinderFile getFile() {
        String fileId = getProperty("resource_file");
        if (!StringUtils.isEmpty(fileId)) {
            if (file == null || !StringUtils.equals(file.getId(), fileId)) {
                file = new BinderFile();
                file.setId(fileId);
                file.setObjectId(mObjectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public boolean isSyncToServer() {
        return getPropertyBoolValue("is_sync_to_server");
    }

    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public String getWithAnnotationPath() {
        return getProperty("resource_with_annotation_path");
    }
}
