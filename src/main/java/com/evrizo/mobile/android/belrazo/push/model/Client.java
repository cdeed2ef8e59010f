/*
 * Gson model of one element of the settings' "client" array, grouping client info, services, OAuth
 * clients and API keys; only keys and client info have getters, and getApiKeys returns null, not
 * an empty list, when "api_key" is absent.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Client {

    @Expose
    @SerializedName("client_info")
    private ClientInfo clientInfo;
    @Expose
    @SerializedName("services")
    private Services services;
    @Expose
    @SerializedName("oauth_client")
    private List<OauthClient> oauthClient = null;
    @Expose
    @SerializedName("api_key")
    private List<ApiKey> apiKey = null;

    public List<ApiKey> getApiKeys() {
        return apiKey;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }
}
