package com.evrizo.mobile.android.rx.services.activitydiversionmapping.model;

import json.JsonKey;

/**
 * The field names follow the JSON keys, which pair an activity id with a phone number.
 */
public class DiversionMapping {
    @JsonKey("activityId")
    public String activityId;
    @JsonKey("phoneNumber")
    public String phoneNumber;

    public DiversionMapping(String activityId, String phoneNumber) {
        this.activityId = activityId;
        this.phoneNumber = phoneNumber;
    }
}
