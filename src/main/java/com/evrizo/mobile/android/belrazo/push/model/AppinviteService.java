/*
 * Gson model for the "appinvite_service" object: a status integer and a list of untyped entries,
 * which Gson fills with maps, lists, strings, numbers or booleans.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppinviteService {

    @Expose
    @SerializedName("status")
    private java.lang.Integer status;
    @Expose
    @SerializedName("other_platform_oauth_client")
    private List<java.lang.Object> otherPlatformOauthClient = null;

}
