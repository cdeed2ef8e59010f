package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * Model for "android_client_info". packageName is read from "package_name".
 */
public class AndroidClientInfo {

    @JsonField
    @JsonKey("package_name")
    private java.lang.String packageName;

    public java.lang.String getPackageName() {
        return packageName;
    }
}
