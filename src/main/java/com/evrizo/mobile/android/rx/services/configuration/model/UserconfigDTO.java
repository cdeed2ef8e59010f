/*
 * Gson model of the user configuration document: top-level account strings plus nested objects for
 * expiry, features and a per-user settings block. The list wrappers FeaturesDTO, RolesDTO,
 * AnswerPlacesDTO and FieldsDTO each hold one list under a singular key such as "feature", "role"
 * or "answerplace". Activities reuse the configuration ActivitiesDTO from this package rather than
 * an inner class. No field has an initializer, so any key missing from the JSON leaves its field
 * null, or false for booleans.
 */
package com.evrizo.mobile.android.rx.services.configuration.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class UserconfigDTO {

    @SerializedName("displayName")
    public String displayName;
    @SerializedName("domain")
    public String domain;
    @SerializedName("phoneNumber")
    public String phoneNumber;
    @SerializedName("callControlPrefix")
    public String callControlPrefix;
    /**
     * The JSON key is hyphenated, so only the annotation links it to this field; the value is read
     * as a JSON array of strings.
     */
    @SerializedName("emergency-number")
    public List<String> emergencyNumber;
    @SerializedName("serverVersion")
    public String serverVersion;
    @SerializedName("userId")
    public String userId;
    @SerializedName("userconfig")
    public UserConfig userConfig;
    /**
     * Expiry intervals and the download date stay raw strings; nothing here parses or checks them.
     */
    @SerializedName("expiry")
    public ExpiryDTO expiryDTO;
    @SerializedName("features")
    public FeaturesDTO featuresDTO;
    @SerializedName("legalUrl")
    public String legalUrl;
    @SerializedName("privacyUrl")
    public String privacyUrl;

    public class ExpiryDTO {
        @SerializedName("homeInterval")
        public String homeInterval;
        @SerializedName("roamingInterval")
        public String roamingInterval;
        @SerializedName("downloadDate")
        public String downloadDate;
    }

    public class FeaturesDTO {
        @SerializedName("feature")
        public List<FeatureDTO> featureDTOS;
    }

    public class FeatureDTO {
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("name")
        public String name;
        @SerializedName("value")
        public String value;
    }

    /**
     * Per-user settings block read from "userconfig"; several of its keys are hyphenated and
     * depend on the annotations to reach their camel-case fields.
     */
    public class UserConfig {

        @SerializedName("topics-enabled")
        public boolean topicsEnabled;
        @SerializedName("activities")
        public ActivitiesDTO activitiesDTO;
        @SerializedName("fields")
        public FieldsDTO fieldsDTO;
        @SerializedName("callrouting-enabled")
        public boolean callroutingEnabled;
        @SerializedName("answerplaces")
        public AnswerPlacesDTO answerPlacesDTO;
        @SerializedName("sms-allowed")
        public boolean smsAllowed;
        @SerializedName("defaultPresenceState")
        public String defaultPresenceState;
        @SerializedName("fallbackToDefaultPresenceState")
        public boolean fallbackToDefaultPresenceState;
        @SerializedName("roles")
        public RolesDTO rolesDTO;
    }

    public class RolesDTO {

        @SerializedName("role")
        public List<RoleDTO> roleDTOList;
    }

    public class RoleDTO {

        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("stateName")
        public String stateName;
    }

    public class AnswerPlacesDTO {
        @SerializedName("answerplace")
        public List<AnswerPlaceDTO> answerPlaceDTOS;
    }

    public class AnswerPlaceDTO {

        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
    }

    /**
     * This FieldsDTO holds only an id and a label, unlike the contacts-model FieldsDTO with its
     * editable flag and value strings.
     */
    public class FieldsDTO {

        @SerializedName("field")
        public List<FieldDTO> fieldDTOS;
    }

    public class FieldDTO {

        @SerializedName("id")
        public String id;
        @SerializedName("label")
        public String label;
    }
}
