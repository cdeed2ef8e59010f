/*
 * Gson model of a client's "client_info" object, holding the nested Android package info and the
 * "mobilesdk_app_id" string; both getters return null when their key is missing.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientInfo {

    @Expose
    @SerializedName("android_client_info")
    private AndroidClientInfo androidClientInfo;
    @Expose
    @SerializedName("mobilesdk_app_id")
    private java.lang.String mobilesdkAppId;

    public AndroidClientInfo getAndroidClientInfo() {
        return androidClientInfo;
    }

    public java.lang.String getMobilesdkAppId() {
        return mobilesdkAppId;
    }

}
