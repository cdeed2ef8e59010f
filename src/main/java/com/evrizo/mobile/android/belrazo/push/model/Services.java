/*
 * Gson model of a client's "services" object, grouping the ads, analytics and app-invite entries;
 * each stays null when its key is missing.
 */
package com.evrizo.mobile.android.belrazo.push.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Services {

    @Expose
    @SerializedName("ads_service")
    private AdsService adsService;
    @Expose
    @SerializedName("analytics_service")
    private AnalyticsService analyticsService;
    @Expose
    @SerializedName("appinvite_service")
    private AppinviteService appinviteService;

}
