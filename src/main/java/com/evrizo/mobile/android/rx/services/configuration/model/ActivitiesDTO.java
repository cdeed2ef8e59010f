/*
 * Gson model holding the configuration's activity list, read from the JSON key "activity" and
 * starting as an empty ArrayList.
 */
package com.evrizo.mobile.android.rx.services.configuration.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ActivitiesDTO {

    @SerializedName("activity")
    public List<ActivityDTO> activityDTOList = new ArrayList<>();
}
