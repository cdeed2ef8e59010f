/*
 * Gson model of one "oauth_client" array entry: a client id string and an integer client type.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OauthClient {

    @Expose
    @SerializedName("client_id")
    private java.lang.String clientId;
    @Expose
    @SerializedName("client_type")
    private java.lang.Integer clientType;

}
