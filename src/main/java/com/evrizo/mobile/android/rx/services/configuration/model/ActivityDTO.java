/*
 * Gson model of one configurable activity; the JSON key "default" maps to default_ because default
 * is a reserved word in Java.
 */
package com.evrizo.mobile.android.rx.services.configuration.model;

import com.google.gson.annotations.SerializedName;

public class ActivityDTO {

    @SerializedName("available")
    public boolean available;
    @SerializedName("default")
    public boolean default_;
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("stateName")
    public String stateName;
}
