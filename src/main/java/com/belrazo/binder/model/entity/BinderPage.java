/*
 * Represents one page of a binder and reads its properties by key: size, type codes, sequences,
 * vector and thumbnail data, and flags. It builds creator, file and resource entities from stored
 * ids. Four download methods start asynchronous property fetches through DownloadAdapter, each
 * guarded by a field that marks a request in flight. Comments are listed with a RETRIEVE_LIST
 * request addressed to this page's item id, and page tags are parsed from a JSON string property.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class BinderPage extends EntityBase {
    private UserObject creator;
    /**
     * These four fields hold the request id of an in-flight download, not a path. They are empty
     * when no request is pending.
     */
    private String originalImagePath;//original-image
    private String thumbnailPath;
    private String vectorPath;
    private String backgroundPath;


    public void downloadBackgroundPath(final OnDownloadListener listener) {
        Log.d("BinderPage", "downloadBackgroundPath()");
        // While a request id is stored, repeat calls return at once without registering their
        // listener, so only the first caller is notified.
        if (StringUtils.isEmpty(backgroundPath)) {
            String requestId = UUID.randomUUID().toString();
            // Marks the download as pending before the request is sent, so a call made before the
            // response arrives is ignored.
            backgroundPath = requestId;
            super.getPropertyValueAsync("background_path", requestId, new DownloadAdapter("background_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d("BinderPage", "downloadBackgroundPath() response={}", response);
                    super.onResponse(response, requestId);
                    // Clears the marker once the response reports done, which allows a later call
                    // to start a new download.
                    if (response.isRequestDone()) backgroundPath = null;
                }
            });
        }
    }

    public void downloadOriginalImage(final OnDownloadListener listener) {
        // Same in-flight guard as downloadBackgroundPath, applied to original_image_path.
        if (StringUtils.isEmpty(originalImagePath)) {
            String requestId = UUID.randomUUID().toString();
            originalImagePath = requestId;

            super.getPropertyValueAsync("original_image_path", requestId, new DownloadAdapter("original_image_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) originalImagePath = null;
                }
            });
        }
    }

    public void downloadThumbnailPath(final OnDownloadListener listener) {
        // Same in-flight guard, applied to thumbnail_path.
        if (StringUtils.isEmpty(thumbnailPath)) {
            String requestId = UUID.randomUUID().toString();
            thumbnailPath = requestId;

            super.getPropertyValueAsync("thumbnail_path", requestId, new DownloadAdapter("thumbnail_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) thumbnailPath = null;
                }
            });
        }
    }

    public void downloadVectorPath(final OnDownloadListener listener) {
        // Same in-flight guard, applied to vector_path.
        if (StringUtils.isEmpty(vectorPath)) {
            String requestId = UUID.randomUUID().toString();
            vectorPath = requestId;
            super.getPropertyValueAsync("vector_path", requestId, new DownloadAdapter("vector_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) vectorPath = null;
                }
            });
        }
    }

    public List<BinderComment> getComments() {
        final List<BinderComment> comments = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        // The item id selects this page within the binder. The resulting comments carry only the
        // binder object id and their own id.
        request.setItemId(mId);
        request.addDataItem("property", "page_comments");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> list = response.getDatas().datasWithKey("page_comments");
                    if (list != null) {
                        for (JsonResponseData data : list) {
                            String id = data.stringValueWithKey("id");
                            BinderComment comment = new BinderComment();
                            comment.setId(id);
                            comment.setObjectId(mObjectId);
                            comments.add(comment);
                        }
                    }
                }
            }
        });

        return comments;
    }

    public UserObject getCreator() {
        // Cached like the other creator getters. It is null when the creator property is empty and
        // rebuilt only when the id changes.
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

    public BinderFile getFile() {
        // Builds a new BinderFile on every call, with no caching, and returns null when the file
        // property is empty.
        String fileId = super.getProperty("file");
        if (StringUtils.isNotEmpty(fileId)) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    public BinderResource getOriginalResource() {
        String fileId = super.getProperty("original_resource");
        if (StringUtils.isNotEmpty(fileId)) {
            BinderResource resource = new BinderResource();
            resource.setId(fileId);
            resource.setObjectId(mObjectId);
            return resource;
        }
        return null;
    }

    public Map<String, String> getPageTags() {
        Map<String, String> pageTags = new HashMap<>();
        String tags = super.getProperty("page_tags");
        // Each top-level key maps to its string value. For example, the JSON {"a":"x"} yields a=x.
        // If parsing or reading a value throws, the stack trace is printed and any pairs already
        // added are returned.
        if (!StringUtils.isEmpty(tags)) {
            try {
                JSONObject object = new JSONObject(tags);
                Iterator<String> keys = object.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        pageTags.put(key, object.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pageTags;
    }

    public SignatureFile getSignatureFile() {
        // Reads the same file property as getFile but wraps the id as a SignatureFile.
        String fileId = super.getProperty("file");

        if (StringUtils.isNotEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    public boolean isGif() {
        BinderResource resource = getOriginalResource();
        // False when there is no original resource. Otherwise it compares the resource's content
        // type with image/gif exactly.
        return resource != null && StringUtils.isEqual("image/gif", resource.getContentType());
    }

    public boolean existOriginalImage() {
        return super.getPropertyBoolValue("original_image_exist");
    }

    public String getBackgroundPath() {
        return super.getProperty("background_path");
    }

    public long getBackgroundSequence() {
        return super.getPropertyLongValue("background");
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comments_count");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public int getElementCount() {
        return (int) super.getPropertyLongValue("elements_count");
    }

    public long getHeight() {
        return super.getPropertyLongValue("height");
    }

    public String getName() { return super.getProperty("name"); }

    public String getOriginalDocumentName() {
        return super.getProperty("original_resource_name");
    }

    public String getOriginalImage() {
        return super.getProperty("original_image_path");
    }

    public int getPageNumber() {
        return super.getPropertyIntValue("page_number");
    }

    public int getPositionCommentCount() {
        return (int) super.getPropertyLongValue("position_comments_count");
    }

    public long getRotation() {
        return super.getPropertyLongValue("rotate");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    public long getThumbnailRotation() {
        return super.getPropertyLongValue("thumbnail_rotate");
    }

    public long getThumbnailSequence() {
        return super.getPropertyLongValue("thumbnail");
    }

    public int getType() {
        return super.getPropertyIntValue("page_type");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getUrl() { return super.getProperty("url"); }

    public String getVectorContentType() {
        return super.getProperty("vector_resource_content_type");
    }

    public long getVectorDuration() {
        return super.getPropertyLongValue("vector_duration");
    }

    public String getVectorName() {
        return super.getProperty("vector_resource_name");
    }

    public String getVectorPath() {
        return super.getProperty("vector_path");
    }

    public long getVectorSequence() {
        return super.getPropertyLongValue("vector");
    }

    public long getVectorSize() {
        return super.getPropertyLongValue("vector_size");
    }

    public String getVectorUrl() {
        return super.getProperty("vector_url");
    }

    public long getWidth() {
        return super.getPropertyLongValue("width");
    }

    public boolean hasAnnotation() {
        // True when elements_count is above zero. For example, a count of 3 returns true and 0
        // returns false.
        return (getElementCount() > 0);
    }

    public boolean hasBackground() {
        return super.getPropertyBoolValue("has_background");
    }

    public boolean hasOriginalImage() {
        return super.getPropertyBoolValue("has_original_image");
    }

    public boolean hasOriginalResource() {
        return super.getPropertyBoolValue("has_original_resource");
    }

    public boolean hasThumbnail() {
        return super.getPropertyBoolValue("has_thumbnail");
    }

    public boolean hasVector() {
        return super.getPropertyBoolValue("has_vector");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isEmptyWhiteboard() {
        return super.getPropertyBoolValue("is_empty_whiteBoard");
    }

    public boolean isPlayable() {
        // Page types 30, 40 and 70 count as playable, and every other type returns false.
        int type = getType();
        return type == 30 ||
                type == 40 ||
                type == 70;
    }

    public boolean isScreenShare() {
        return 80 == getType();
    }

    public boolean isServerPage() {
        return super.getPropertyBoolValue("is_server_page");
    }

    public boolean isSignature() {
        return super.getPropertyBoolValue("is_signature");
    }

    public boolean isWhiteBoard() {
        return getType() == 0;
    }

    @Override
    public String toString() {
        // Appends the page type and size to the base text. For example, a type-0 page of 800 by
        // 600 adds pageType=0 size=(800:600).
        return super.toString() + " pageType=" + getType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }
}
