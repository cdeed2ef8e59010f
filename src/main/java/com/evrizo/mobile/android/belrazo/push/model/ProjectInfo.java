package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * Model for "project_info". All values are kept as strings, including project_number, so nothing
 * here parses numbers.
 */
public class ProjectInfo {

    @JsonField
    @JsonKey("firebase_url")
    private java.lang.String firebaseUrl;
    @JsonField
    @JsonKey("project_id")
    private String projectId;
    @JsonField
    @JsonKey("project_number")
    private java.lang.String projectNumber;
    @JsonField
    @JsonKey("storage_bucket")
    private java.lang.String storageBucket;

    public String getFirebaseUrl() {
        return firebaseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

}
