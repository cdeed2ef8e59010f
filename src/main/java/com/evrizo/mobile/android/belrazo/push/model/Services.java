package com.evrizo.mobile.android.belrazo.push.model;

import json.JsonField;
import json.JsonKey;

/**
 * Model for "services". It groups the ads, analytics and appinvite entries.
 */
public class Services {

    @JsonField
    @JsonKey("ads_service")
    private AdsService adsService;
    @JsonField
    @JsonKey("analytics_service")
    private AnalyticsService analyticsService;
    @JsonField
    @JsonKey("appinvite_service")
    private AppinviteService appinviteService;

}
