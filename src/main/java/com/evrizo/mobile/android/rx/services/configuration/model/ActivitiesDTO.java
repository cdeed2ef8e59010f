package com.evrizo.mobile.android.rx.services.configuration.model;

import java.util.ArrayList;
import java.util.List;

import w8.c_2;

/**
 * A new instance holds an empty list rather than null.
 */
public class ActivitiesDTO {

    @c_2("activity")
    public List<ActivityDTO> activityDTOList = new ArrayList<>();
}
