/*
 * Gson model for a list of contact fields, each with an id, a label, an editable flag and separate
 * current and requested values; the list starts as an empty ArrayList.
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FieldsDTO {

    @SerializedName("field")
    public List<FieldDTO> field = new ArrayList<>();


    public class FieldDTO {
        @SerializedName("id")
        public String id;
        @SerializedName("label")
        public String label;
        @SerializedName("editable")
        public boolean editable;
        @SerializedName("currentValue")
        public String currentValue;
        @SerializedName("requestedValue")
        public String requestedValue;
    }
}
