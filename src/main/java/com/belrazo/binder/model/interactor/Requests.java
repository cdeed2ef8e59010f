/*
 * Builds and sends the interactors' SDK requests. newRequest stamps each request with a type, a
 * random request id and its target object and item. send wraps a callback that needs only success
 * or an error code.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

/**
 * Shared request plumbing of the interactors.
 */
final class Requests {

    private Requests() {
    }

    static JsonRequest newRequest(String type, String objectId, String itemId) {
        JsonRequest request = new JsonRequest(type);
        // Each request gets a fresh random UUID; ListSubscription matches answers against it and
        // later names it in UNSUBSCRIBE.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        // A null itemId leaves the item unset, while "" is set as given.
        if (itemId != null) {
            request.setItemId(itemId);
        }
        return request;
    }

    /**
     * Sends the request and reports plain success (null) or the error to the optional callback.
     */
    static void send(MxBinderSdk sdk, JsonRequest request, final Interactor.Callback<Void> callback) {
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Unfinished answers are skipped, so only a finished request reaches the callback.
                if (callback == null || !response.isRequestDone()) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
