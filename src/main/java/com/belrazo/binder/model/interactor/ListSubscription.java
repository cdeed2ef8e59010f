/*
 * Turns a subscribed RETRIEVE_LIST of one list property into list and diff events. start sends the
 * request and remembers its id. onResponse keeps only finished answers to that id and collects
 * each item's "id"; the first successful answer goes to onList, and later ones go to onChanged.
 * stop sends UNSUBSCRIBE for the remembered id and clears it, so answers that arrive afterwards
 * are ignored.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscribed RETRIEVE_LIST of one list property: the first answer gives the ids, each later
 * answer the ids added, removed and kept since the one before.
 */
abstract class ListSubscription implements MxBinderSdk.OnResponseListener {
    private final MxBinderSdk sdk;
    private final String objectId;
    private final String itemId;
    private final String property;
    /**
     * Id of the live request; null before start and after stop.
     */
    private String requestId;
    /**
     * Ids of the last successful answer, null until the first one arrives; this is how onResponse
     * tells onList from onChanged. stop leaves it as it is.
     */
    private List<String> ids;

    ListSubscription(MxBinderSdk sdk, String objectId, String itemId, String property) {
        this.sdk = sdk;
        this.objectId = objectId;
        this.itemId = itemId;
        this.property = property;
    }

    void start() {
        JsonRequest request = Requests.newRequest("RETRIEVE_LIST", objectId, itemId);
        requestId = request.getRequestId();
        request.addDataItem("property", property);
        request.setSubscribe(true);
        sdk.sendRequest(request, this);
    }

    void stop() {
        if (requestId != null) {
            JsonRequest request = Requests.newRequest("UNSUBSCRIBE", objectId, itemId);
            request.addDataItem("request_id", requestId);
            sdk.sendRequest(request, null);
            requestId = null;
        }
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        // Answers without an id, answers to other requests and answers that are not yet finished
        // all end here.
        if (requestId == null || !requestId.equals(this.requestId) || !response.isRequestDone()) {
            return;
        }
        if (!response.isRequestSuccess()) {
            onError(response.getErrorCode(), response.getErrorDescription());
            return;
        }
        List<String> current = new ArrayList<>();
        JsonResponseData datas = response.getDatas();
        List<JsonResponseData> list = datas != null ? datas.datasWithKey(property) : null;
        if (list != null) {
            for (JsonResponseData data : list) {
                current.add(data.stringValueWithKey("id"));
            }
        }
        // A failed answer returns above, so ids still holds the last good list.
        List<String> previous = ids;
        ids = current;
        if (previous == null) {
            onList(current);
            return;
        }
        // Example: previous [a, b] and current [b, c] give added [c], removed [a] and kept [b];
        // added and kept follow the order of current.
        List<String> added = new ArrayList<>(current);
        added.removeAll(previous);
        List<String> removed = new ArrayList<>(previous);
        removed.removeAll(current);
        List<String> kept = new ArrayList<>(current);
        kept.retainAll(previous);
        onChanged(added, removed, kept);
    }

    abstract void onList(List<String> ids);

    abstract void onChanged(List<String> added, List<String> removed, List<String> kept);

    abstract void onError(int errorCode, String message);
}
