/*
 * Gson model holding one activityId and phoneNumber pair, with JSON keys equal to the field names.
 */
package com.evrizo.mobile.android.rx.services.activitydiversionmapping.model;

import com.google.gson.annotations.SerializedName;

public class DiversionMapping {
    @SerializedName("activityId")
    public String activityId;
    @SerializedName("phoneNumber")
    public String phoneNumber;

    public DiversionMapping(String activityId, String phoneNumber) {
        this.activityId = activityId;
        this.phoneNumber = phoneNumber;
    }
}
