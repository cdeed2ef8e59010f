package com.belrazo.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

/**
 * Turns the answers to an asynchronous property read (a file the SDK downloads) into
 * OnDownloadListener calls: a pending answer reports progress ("bytes" of "total_bytes"), a
 * successful one the local path held in the property, an error its code and description. The
 * listener is optional.
 */
public class DownloadAdapter implements MxBinderSdk.OnResponseListener {
    private final String propertyName;
    private final EntityBase.OnDownloadListener listener;

    public DownloadAdapter(String propertyName, EntityBase.OnDownloadListener listener) {
        this.propertyName = propertyName;
        this.listener = listener;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        if (listener == null) {
            return;
        }
        JsonResponseData datas = response.getDatas();
        if (response.isRequestPending()) {
            if (datas != null) {
                listener.onProgressUpdate(requestId, datas.longValueWithKey("bytes"), datas.longValueWithKey("total_bytes"));
            }
        } else if (response.isRequestSuccess()) {
            JsonResponseData properties = datas != null ? datas.dataWithKey("properties") : null;
            listener.onComplete(requestId, properties != null ? properties.stringValueWithKey(propertyName) : null);
        } else {
            listener.onError(requestId, response.getErrorCode(), response.getErrorDescription());
        }
    }
}
