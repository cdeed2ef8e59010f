package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * Model for "analytics_service". JsonKey gives the JSON name of the status field.
 */
public class AnalyticsService {

    @JsonField
    @JsonKey("status")
    private java.lang.Integer status;

}
