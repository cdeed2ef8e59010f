/*
 * Gson model of the "project_info" object with four strings; getters expose the URL, project id
 * and project number, while the storage bucket is read from the JSON without a getter.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProjectInfo {

    @Expose
    @SerializedName("firebase_url")
    private java.lang.String firebaseUrl;
    @Expose
    @SerializedName("project_id")
    private String projectId;
    /**
     * Declared as a String; Gson also accepts a JSON number here and stores its text.
     */
    @Expose
    @SerializedName("project_number")
    private java.lang.String projectNumber;
    @Expose
    @SerializedName("storage_bucket")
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
