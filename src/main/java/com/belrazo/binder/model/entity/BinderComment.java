/*
 * Wraps a comment entity read from the inherited property store and adds an offline mode for
 * comments created locally. When offline is false, the time, media and path getters re-read their
 * properties and overwrite the local fields. When it is true, they return the fields, which only
 * the offline-only setters may change. Media paths can also be fetched asynchronously through
 * downloadMediaPath, which tracks one request at a time with a token. Commenter and page wrappers
 * are cached while their stored ids are unchanged.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import util.StringUtils;

public class BinderComment extends EntityBase {
    private BinderMember commenterMember;
    private BinderPage page;
    // for local comment
    private boolean offline;
    /**
     * Local copies: filled from properties on each read when online, set by the setters below when
     * offline.
     */
    private long updatedTime;
    private long createdTime;
    private boolean hasMedia;
    private long mediaDuration;
    private String mediaPath;
    /**
     * Non-null while a media path download is in flight; it blocks a second request until the
     * response reports the request done.
     */
    private String downloadToken;

    public BinderComment(){
        this(false);
    }

    public BinderComment(boolean ofLine) {
        offline = ofLine;
    }

    public BinderMember getCommenter() {
        String commenterId = super.getProperty("actor");
        if(StringUtils.isNotEmpty(commenterId)) {
            if(commenterMember == null || !StringUtils.isEqual(commenterMember.getId(), commenterId)) {
                commenterMember = new BinderMember();
                commenterMember.setId(commenterId);
                commenterMember.setObjectId(mObjectId);
            }
        } else {
            // Unlike the id branch, an empty actor yields a fresh blank member, never null, and a
            // new instance on each call.
            commenterMember = new BinderMember();
        }
        return commenterMember;
    }

    public long getCreatedTime() {
        if(!offline) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public long getUpdatedTime() {
        if(!offline) {
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public long getMediaDuration() {
        if(!offline) {
            mediaDuration = super.getPropertyLongValue("media_duration");
        }
        // Rounds up to a whole multiple of 1000 and stores the result, e.g. 1500 becomes 2000,
        // 2000 stays 2000 and 0 stays 0; in offline mode the stored field is therefore rounded
        // too.
        mediaDuration = (long) (Math.ceil(mediaDuration / 1000.0) * 1000);
        return mediaDuration;
    }

    public String getCustomInfo() {
        return super.getProperty("custom_info");
    }

    public boolean hasRichText() {
        return super.getPropertyBoolValue("has_rich_text");
    }

    public String getRichTextFormat() {
        return super.getProperty("rich_text_format");
    }

    public boolean hasMedia() {
        if(!offline) {
            hasMedia = super.getPropertyBoolValue("has_media");
        }
        return hasMedia;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isModified() {
        return super.getPropertyBoolValue("is_modified");
    }

    public long getMediaSize() {
        return super.getPropertyLongValue("media_size");
    }

    public String getMediaUrl() {
        return super.getProperty("media_url");
    }

    public void downloadMediaPath(OnDownloadListener listener){
        // Calls made while a request is pending are ignored, so their listener is never invoked.
        if(StringUtils.isEmpty(downloadToken)){
            downloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("media_path", downloadToken, new DownloadAdapter("media_path",listener){
                @Override
                public void onResponse(JsonResponse resp, String token) {
                    super.onResponse(resp, token);
                    // Responses that are not final leave the token set, so no duplicate request
                    // can start until the current one finishes.
                    if(resp.isRequestDone()){
                        downloadToken = null;
                    }
                }
            });
        }
    }

    /**
     * Reads media_path synchronously when online; when offline it returns the path set through
     * setResourcePath.
     */
    public String getMediaPath(){
        if(!offline){
            mediaPath = super.getProperty("media_path");
        }
        return mediaPath;
    }

    public String getText() {
        return super.getProperty("text");
    }

    public String getRichText() {
        return super.getProperty("rich_text");
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    /**
     * offline comment related
     * */
    public boolean isServerComment() {
        return super.getPropertyBoolValue("is_server_comment");
    }
    /***
     * Set this as an offline comment
     * @param isOffline
     */
    public void setIsOffline(boolean isOffline) {
        if(offline != isOffline) {
            offline = isOffline;
        }
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * @param path local path of the comment's media resource
     */
    public void setResourcePath(String path) {
        // Setters throw unless offline, because the online getters would overwrite the value from
        // the property store on the next read.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        mediaPath = path;
    }

    public void setCreatedTime(long time) {
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        this.createdTime = time;
    }

    public void setUpdatedTime(long time) {
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        this.updatedTime = time;
    }

    public void setMediaDuration(long duration) {
        if(!offline){
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        this.mediaDuration = duration;
    }

    public void setHasMedia(boolean hasMedia) {
        if(!offline){
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }

    public BinderPage getPage() {
        String pageId = super.getProperty("page");
        if(StringUtils.isNotEmpty(pageId)) {
            if(page == null || !StringUtils.isEqual(page.getId(), pageId)) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(mObjectId);
            }
        } else {
            // An empty page id gives a new blank page on each call instead of null.
            page = new BinderPage();
        }
        return page;
    }
}
