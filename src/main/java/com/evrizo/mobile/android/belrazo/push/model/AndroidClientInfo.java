/*
 * Gson model for a client's "package_name"; getPackageName returns it, or null when the JSON lacks
 * the key.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidClientInfo {

    @Expose
    @SerializedName("package_name")
    private java.lang.String packageName;

    public java.lang.String getPackageName() {
        return packageName;
    }
}
