package com.evrizo.mobile.android.rx.services.configuration.model;

import java.util.List;

import w8.c_2;

public class UserconfigDTO {

    @c_2("displayName")
    public String displayName;
    @c_2("domain")
    public String domain;
    @c_2("phoneNumber")
    public String phoneNumber;
    @c_2("callControlPrefix")
    public String callControlPrefix;
    /**
     * Unlike the other fields, this is a list; it stays null until assigned.
     */
    @c_2("emergency-number")
    public List<String> emergencyNumber;
    @c_2("serverVersion")
    public String serverVersion;
    @c_2("userId")
    public String userId;
    @c_2("userconfig")
    public UserConfig userConfig;
    /**
     * Interval and date values are kept as raw strings; nothing here parses them.
     */
    @c_2("expiry")
    public ExpiryDTO expiryDTO;
    @c_2("features")
    public FeaturesDTO featuresDTO;
    @c_2("legalUrl")
    public String legalUrl;
    @c_2("privacyUrl")
    public String privacyUrl;

    /**
     * The nested types are inner, not static, so each instance belongs to an enclosing
     * UserconfigDTO.
     */
    public class ExpiryDTO {
        @c_2("homeInterval")
        public String homeInterval;
        @c_2("roamingInterval")
        public String roamingInterval;
        @c_2("downloadDate")
        public String downloadDate;
    }

    public class FeaturesDTO {
        @c_2("feature")
        public List<FeatureDTO> featureDTOS;
    }

    public class FeatureDTO {
        @c_2("enabled")
        public boolean enabled;
        @c_2("name")
        public String name;
        @c_2("value")
        public String value;
    }

    public class UserConfig {

        @c_2("topics-enabled")
        public boolean topicsEnabled;
        @c_2("activities")
        public ActivitiesDTO activitiesDTO;
        @c_2("fields")
        public FieldsDTO fieldsDTO;
        @c_2("callrouting-enabled")
        public boolean callroutingEnabled;
        @c_2("answerplaces")
        public AnswerPlacesDTO answerPlacesDTO;
        @c_2("sms-allowed")
        public boolean smsAllowed;
        @c_2("defaultPresenceState")
        public String defaultPresenceState;
        @c_2("fallbackToDefaultPresenceState")
        public boolean fallbackToDefaultPresenceState;
        @c_2("roles")
        public RolesDTO rolesDTO;
    }

    public class RolesDTO {

        @c_2("role")
        public List<RoleDTO> roleDTOList;
    }

    public class RoleDTO {

        @c_2("id")
        public String id;
        @c_2("name")
        public String name;
        @c_2("stateName")
        public String stateName;
    }

    public class AnswerPlacesDTO {
        @c_2("answerplace")
        public List<AnswerPlaceDTO> answerPlaceDTOS;
    }

    public class AnswerPlaceDTO {

        @c_2("id")
        public String id;
        @c_2("name")
        public String name;
    }

    /**
     * This is separate from the contacts-model FieldsDTO, whose fields also carry editable,
     * currentValue and requestedValue.
     */
    public class FieldsDTO {

        @c_2("field")
        public List<FieldDTO> fieldDTOS;
    }

    public class FieldDTO {

        @c_2("id")
        public String id;
        @c_2("label")
        public String label;
    }
}
