/*
 * Gson-mapped holder for an analytics service's "status" integer, null when the key is absent.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnalyticsService {

    @Expose
    @SerializedName("status")
    private java.lang.Integer status;

}
