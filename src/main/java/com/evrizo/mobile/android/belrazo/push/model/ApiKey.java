package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * One entry of the "api_key" list. currentKey is read from "current_key".
 */
public class ApiKey {

    @JsonField
    @JsonKey("current_key")
    private java.lang.String currentKey;

    public java.lang.String getCurrentKey() {
        return currentKey;
    }
}
