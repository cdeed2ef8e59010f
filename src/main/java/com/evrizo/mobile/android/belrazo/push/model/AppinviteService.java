package com.evrizo.mobile.android.belrazo.push.model;

import java.util.List;

import json.JsonField;
import json.JsonKey;

/**
 * Model for "appinvite_service", holding a status and an untyped client list.
 */
public class AppinviteService {

    @JsonField
    @JsonKey("status")
    private java.lang.Integer status;
    @JsonField
    @JsonKey("other_platform_oauth_client")
    private List<java.lang.Object> otherPlatformOauthClient = null;

}
