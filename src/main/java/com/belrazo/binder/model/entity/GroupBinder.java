/*
 * Group binder whose properties are read through the SDK passed to its constructor. The
 * coverDownloading flag limits cover downloads to one at a time. getLastFeed reads the "last_feed"
 * id from the inner board object and keeps one BinderFeed instance while that id stays the same.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import util.StringUtils;

public class GroupBinder extends EntityBase {
    /**
     * Set when a cover request is sent and cleared only when the SDK reports the request done.
     */
    private boolean coverDownloading = false;
    private BinderFeed lastFeed;

    public GroupBinder(MxBinderSdk binderSdk, String objectId, String id) {
        super(binderSdk, objectId, id);
    }

    public void downloadCover(final OnDownloadListener listener) {
        // A call made while a download is in flight is ignored, and its listener gets no
        // callbacks.
        if (!coverDownloading) {
            coverDownloading = true;
            super.getPropertyValueAsync("cover_path", UUID.randomUUID().toString(), new DownloadAdapter("cover_path", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String requestId) {
                    super.onResponse(jsonResponse, requestId);
                    if (jsonResponse.isRequestDone()) {
                        coverDownloading = false;
                    }
                }
            });
        }
    }

    public String getName() {
        return super.getProperty("name");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    private String getInnerBoardId() {
        return super.getProperty("inner_board_id");
    }

    public String getCoverPath() {
        return super.getProperty("cover_path");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getLastUpdatedTime() {
        return super.getPropertyLongValue("last_feed_timestamp");
    }
    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    public boolean isFreeSubscription() {
        // Inverted: a false "is_force_subscirbe" value, which is also what the getter returns with
        // no SDK, makes the subscription free.
        return !super.getPropertyBoolValue("is_force_subscirbe");
    }

    public boolean isSubscribed() {
        return super.getPropertyBoolValue("has_subscribe");
    }

    public boolean hasIntegration() {
        // Any non-zero sequence counts as integrated; with no SDK the getter returns 0, so this is
        // false.
        return getIntegrationSequence() != 0;
    }

    public long getIntegrationSequence() {
        return getPropertyLongValue("group_board_sequence");
    }

    public BinderFeed getLastFeed() {
        final String INNERBOARDID = getInnerBoardId();
        // Reads the property from the inner board object with an empty item id, not from this
        // group binder's own ids.
        String feedId = mBinderSdk.getPropertyStringValue(INNERBOARDID, "", "last_feed");
        if (!StringUtils.isEmpty(feedId)) {
            // Keeps the existing feed object when its id matches, so callers holding it see the
            // same instance; a new id replaces it.
            if (this.lastFeed == null || !StringUtils.isEqual(this.lastFeed.getId(), feedId)) {
                this.lastFeed = new BinderFeed();
                this.lastFeed.setId(feedId);
                this.lastFeed.setObjectId(INNERBOARDID);
            }
        } else {
            // An empty feed id drops the cached feed, so an earlier one is not returned.
            this.lastFeed = null;
        }

        return this.lastFeed;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(GroupBinder.class.getSimpleName());
        sb.append("{name=\'").append(getName());
        sb.append("\',binderId=\'").append(getBinderId());
        sb.append("\',objectId=\'").append(getId()).append("\'");
        sb.append("}");
        return sb.toString();
    }


}
