/*
 * Represents an item with name, length, type and modification time, all read through EntityBase's
 * getters. A thumbnail path is fetched asynchronously, with one request allowed at a time.
 * getEntries lists child items by sending a RETRIEVE_LIST request and turning each returned id
 * into a new Entry under the same object id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class Entry extends EntityBase {
    /**
     * Reused by every getEntries call, which clears it first, so a list returned earlier changes
     * on the next call.
     */
    private List<Entry> entries = new ArrayList<>();
    /**
     * Non-null while a thumbnail request is outstanding, and it blocks a second request.
     */
    private String thumbnailRequestId;

    public boolean hasThumbnail() {
        return true;
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getLength() {
        return super.getPropertyLongValue("length");
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    public long getModifiedTime() {
        return super.getPropertyLongValue("modified");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public long getSubItemCount() {
        // Reads the same "length" property as getLength.
        return super.getPropertyLongValue("length");
    }

    public void downloadThumbnailPath(OnDownloadListener listener) {
        // While a request is pending, further calls return without sending anything, and their
        // listener is not registered.
        if (StringUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();

            super.getPropertyValueAsync("thumbnail_path", thumbnailRequestId, new DownloadAdapter("thumbnail_path", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String requestId) {
                    super.onResponse(jsonResponse, requestId);
                    // Only a finished request frees the slot; progress responses leave the id set.
                    if (jsonResponse.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Returns the list the callback fills, so whether it holds the children on return depends on
     * when sendRequest calls the listener. A non-success response or missing "entries" data leaves
     * it empty.
     */
    public List<Entry> getEntries() {
        entries.clear();

        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setItemId(mId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("property", "entries");
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                JsonResponseData jsonResponseData;
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    jsonResponseData = jsonResponse.getDatas();
                    if (jsonResponseData != null) {
                        List<JsonResponseData> jsonResponseDataEntries = jsonResponseData.datasWithKey("entries");
                        if (jsonResponseDataEntries != null) {
                            for (JsonResponseData entryData : jsonResponseDataEntries) {
                                String id = entryData.stringValueWithKey("id");
                                // Built with the default constructor, so each child takes its SDK
                                // from SdkFactory rather than from this entry's mBinderSdk.
                                Entry entry = new Entry();
                                entry.setId(id);
                                entry.setObjectId(mObjectId);
                                entries.add(entry);
                            }
                        }
                    }
                }
            }
        });

        return entries;
    }

}
