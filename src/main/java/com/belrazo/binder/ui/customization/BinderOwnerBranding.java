/*
 * Static helpers that ask the server about an organization group's settings by sending named
 * JsonRequests through the binder SDK. Results come back asynchronously through an
 * Interactor.Callback. fetchOwnerCap turns the "group_cap" data into a map of capability flags,
 * privilege masks and tags. fetchOwnerPartner reports a single has-partner flag. Each request gets
 * a fresh random UUID as its request id.
 */
package com.belrazo.binder.ui.customization;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import util.StringUtils;

public class BinderOwnerBranding {
    private static final String TAG = BinderOwnerBranding.class.getSimpleName();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private BinderOwnerBranding() {
    }

    /**
     * An empty group id causes onError(404, "No binder owner") right away, and no request is sent.
     * Otherwise the request is tagged with the current user's id as its object.
     */
    public static void fetchOwnerCap(String groupId, final Interactor.Callback<Map<String, Object>> callback) {
        if (!StringUtils.isEmpty(groupId)) {
            final Map<String, Object> capabilities = new HashMap<>();
            String requestId = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_ORG_GROUP_CAP");
            req.setRequestId(requestId);
            req.setObjectId(SdkFactory.getBinderSdk().getUserId());
            req.addDataItem("group_id", groupId);
            Log.i(TAG, "fetchOrgCap: req={}", req);
            SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.i(TAG, "onResponse: response={}", response);
                    // Any success response completes the callback. If the data or its "group_cap"
                    // entry is missing, the map passed to the callback is simply empty.
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        JsonResponseData jsonData = response.getDatas();
                        if (jsonData != null) {
                            jsonData = jsonData.dataWithKey("group_cap");
                            if (jsonData != null) {
                                capabilities.put("has_branding", jsonData.boolValueWithKey("has_branding"));
                                capabilities.put("has_board_owner_delegate", jsonData.boolValueWithKey("has_board_owner_delegate"));
                                capabilities.put("is_board_delegate_option_enabled", jsonData.boolValueWithKey("is_board_delegate_option_enabled"));
                                capabilities.put("hide_belrazo_logo", jsonData.boolValueWithKey("hide_belrazo_logo"));
                                capabilities.put("has_sip", jsonData.boolValueWithKey("has_sip"));
                                // The three privilege entries wrap long bitmasks read from the
                                // response in BinderMemberPrivileges objects. The boolean entries
                                // are stored as read.
                                capabilities.put("board_owner_privileges", new BinderMemberPrivileges(jsonData.longValueWithKey("board_owner_privileges")));
                                capabilities.put("board_editor_privileges", new BinderMemberPrivileges(jsonData.longValueWithKey("board_editor_privileges")));
                                capabilities.put("board_viewer_privileges", new BinderMemberPrivileges(jsonData.longValueWithKey("board_viewer_privileges")));
                                // "tags" holds a JSON object encoded as a string. Each key is
                                // copied with optString, which turns non-string values into their
                                // string form. An empty object leaves "tags" out of the map. A
                                // parse error is printed, and the capabilities gathered so far are
                                // still delivered.
                                String tags = jsonData.stringValueWithKey("tags");
                                if (!StringUtils.isEmpty(tags)) {
                                    try {
                                        Map<String, String> map = new HashMap<>();
                                        JSONObject tagJsonObj = new JSONObject(tags);
                                        Iterator keys = tagJsonObj.keys();

                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();
                                            String value = tagJsonObj.optString(key);
                                            map.put(key, value);
                                        }

                                        if (!map.isEmpty()) {
                                            capabilities.put("tags", map);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The callback is optional here, unlike in fetchOwnerPartner.
                        if (callback != null)
                            callback.onCompleted(capabilities);
                    } else {
                        if (callback != null)
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        } else {
            Log.w(TAG, "fetchOwnerCap: no binder owner");
            if (callback != null) {
                callback.onError(404, "No binder owner");
            }
        }
    }

    /**
     * The group id is sent without checking it, and no object id is set. The callback is called
     * without a null check. On success with no data, neither onCompleted nor onError is called.
     */
    public static void fetchOwnerPartner(String groupId, final Interactor.Callback<Boolean> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_ORG_HAS_PARTNER");
        req.setRequestId(requestId);
        req.addDataItem("group_id", groupId);
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "response==" + response.toString());
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData jsonData = response.getDatas();
                    if (jsonData != null) {
                        boolean hasPartner = jsonData.boolValueWithKey("has_partner");
                        callback.onCompleted(hasPartner);
                    }
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

}
