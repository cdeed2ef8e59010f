package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * Model for "client_info". Both getters return null when the field was never assigned.
 */
public class ClientInfo {

    @JsonField
    @JsonKey("android_client_info")
    private AndroidClientInfo androidClientInfo;
    @JsonField
    @JsonKey("mobilesdk_app_id")
    private java.lang.String mobilesdkAppId;

    public AndroidClientInfo getAndroidClientInfo() {
        return androidClientInfo;
    }

    public java.lang.String getMobilesdkAppId() {
        return mobilesdkAppId;
    }

}
