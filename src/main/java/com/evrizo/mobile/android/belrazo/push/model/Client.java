package com.evrizo.mobile.android.belrazo.push.model;

import java.util.List;

import json.JsonField;
import json.JsonKey;

/**
 * One element of the top-level "client" list. The lists start as null, so getApiKeys can return
 * null.
 */
public class Client {

    @JsonField
    @JsonKey("client_info")
    private ClientInfo clientInfo;
    @JsonField
    @JsonKey("services")
    private Services services;
    @JsonField
    @JsonKey("oauth_client")
    private List<OauthClient> oauthClient = null;
    @JsonField
    @JsonKey("api_key")
    private List<ApiKey> apiKey = null;

    public List<ApiKey> getApiKeys() {
        return apiKey;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }
}
