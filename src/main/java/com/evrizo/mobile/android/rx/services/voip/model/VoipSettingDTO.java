package com.evrizo.mobile.android.rx.services.voip.model;

import json.JsonKey;

/**
 * No accessors are declared, so these fields can be reached only by reflection, such as JSON
 * mapping.
 */
public class VoipSettingDTO {

    @JsonKey("disable-incoming-voip-call")
    private boolean disableIncomingVoipCall;
    @JsonKey("pn-uri")
    private String pnUri;

}
