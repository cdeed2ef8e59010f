package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * One "oauth_client" entry. clientType is a boxed Integer, so it can be null.
 */
public class OauthClient {

    @JsonField
    @JsonKey("client_id")
    private java.lang.String clientId;
    @JsonField
    @JsonKey("client_type")
    private java.lang.Integer clientType;

}
