/*
 * Holds two Gson-mapped VoIP settings, an incoming-call disable flag and pn-uri, with no
 * accessors.
 */
package com.evrizo.mobile.android.rx.services.voip.model;

import com.google.gson.annotations.SerializedName;

public class VoipSettingDTO {

    @SerializedName("disable-incoming-voip-call")
    private boolean disableIncomingVoipCall;
    @SerializedName("pn-uri")
    private String pnUri;

}
