package com.evrizo.mobile.android.rx.services.activitydiversionmapping.model;

import java.util.ArrayList;
import java.util.List;

import json.JsonKey;

public class DiversionMappings {
    /**
     * Starts out empty rather than null, so callers can iterate over it without a null check.
     */
    @JsonKey("diversion-mapping")
    public List<DiversionMapping> diversionMappingList = new ArrayList();
}
