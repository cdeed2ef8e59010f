/*
 * Gson model for one entry of a client's "api_key" array; getCurrentKey returns its "current_key"
 * string.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiKey {

    @Expose
    @SerializedName("current_key")
    private java.lang.String currentKey;

    public java.lang.String getCurrentKey() {
        return currentKey;
    }
}
