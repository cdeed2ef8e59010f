/*
 * Gson wrapper whose list is filled from the "diversion-mapping" JSON array and starts empty
 * rather than null.
 */
package com.evrizo.mobile.android.rx.services.activitydiversionmapping.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class DiversionMappings {
    @SerializedName("diversion-mapping")
    public List<DiversionMapping> diversionMappingList = new ArrayList();
}
