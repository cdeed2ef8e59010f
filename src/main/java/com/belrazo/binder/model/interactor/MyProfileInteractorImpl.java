/*
 * Serves the signed-in user's profile, tags and app resource paths through one shared instance.
 * Every call works from the SDK's current user id. getCurrentUser wraps that id in a fresh Me,
 * which getOrgId and isOrgMember then read. The tag and resource calls send RETRIEVE_LIST,
 * CREATE_ITEM, UPDATE_ITEM or GET_RESOURCE_PATH requests on that user object and hand the results
 * to listeners or callbacks.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MyProfileInteractor over MxBinderSdk: the user is the object of the signed-in user id (item ""),
 * tags are items of its "tags" list, app resources are fetched with GET_RESOURCE_PATH by URL.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {
    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final MyProfileInteractorImpl instance = new MyProfileInteractorImpl();
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();

    public static MyProfileInteractorImpl getInstance() {
        return instance;
    }

    /**
     * A new handle on the current user on each call.
     */
    @Override
    public Me getCurrentUser() {
        Me me = new Me();
        me.setObjectId(sdk.getUserId());
        return me;
    }

    @Override
    public String getOrgId() {
        // A new Me is built for each call, so the value follows whichever user the SDK is signed
        // in as at that moment.
        return getCurrentUser().getOrgId();
    }

    @Override
    public boolean isOrgMember() {
        return getCurrentUser().isOrgMember();
    }

    @Override
    public List<MxTag> getTags() {
        // This list is returned right away. Tags are added to it only when the listener below runs
        // on a successful answer, each tag with just its id and the user as its object.
        final List<MxTag> tags = new ArrayList<>();
        final String userId = sdk.getUserId();
        JsonRequest request = Requests.newRequest("RETRIEVE_LIST", userId, "");
        request.addDataItem("property", "tags");
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponseData datas = response.isRequestSuccess() ? response.getDatas() : null;
                List<JsonResponseData> list = datas != null ? datas.datasWithKey("tags") : null;
                if (list != null) {
                    for (JsonResponseData data : list) {
                        MxTag tag = new MxTag();
                        tag.setId(data.stringValueWithKey("id"));
                        tag.setObjectId(userId);
                        tags.add(tag);
                    }
                }
            }
        });
        return tags;
    }

    @Override
    public void createUserTag(String key, String value, Callback<Void> callback) {
        Map<String, Object> properties = new HashMap<>();
        // Stored under "name" and "value", the keys MxTag reads for getKey and getValue.
        properties.put("name", key);
        properties.put("value", value);
        JsonRequest request = Requests.newRequest("CREATE_ITEM", sdk.getUserId(), "");
        // Creates the item in the user's "tags" list; success reports null, not the new tag.
        request.addDataItem("list", "tags");
        request.addDataItem("properties", properties);
        Requests.send(sdk, request, callback);
    }

    @Override
    public void updateUserTag(MxTag tag, String value, Callback<Void> callback) {
        JsonRequest request = Requests.newRequest("UPDATE_ITEM", tag.getObjectId(), tag.getId());
        // Only the value is sent, so the tag's key stays as it was.
        request.addDataItem("value", value);
        Requests.send(sdk, request, callback);
    }

    @Override
    public void readAppResource(String url, final Callback<String> callback) {
        JsonRequest request = Requests.newRequest("GET_RESOURCE_PATH", sdk.getUserId(), "");
        // The URL is sent as the resource name. A finished, successful answer yields the
        // "resource_path" inside "properties", or null when there is no properties entry.
        request.addDataItem("resource_name", url);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (callback == null || !response.isRequestDone()) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    JsonResponseData properties = response.getDatas().dataWithKey("properties");
                    callback.onCompleted(properties != null ? properties.stringValueWithKey("resource_path") : null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
